/*
 * Lets page JavaScript drive a barcode scanner through @JavascriptInterface methods, and relays
 * scanner events back as scannerAPI calls. startScanning must run first: it parses the options
 * JSON, rebuilds both beep players, subscribes to ScanEvent, BeepEvent and FinishEvent on RxBus,
 * and launches BarcodeCaptureActivity with extras built from the options. The other JavaScript
 * methods only publish RxBus events or play sounds. They share shouldDismiss to decide whether to
 * restart scanning or finish. A FinishEvent ends the session: it calls scannerAPI.finish, and
 * dismissScanner then drops all three subscriptions.
 */
package fr.velvovan.ivet_scanner

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.util.Log
import android.webkit.JavascriptInterface

import fr.velvovan.ivet_core.services.JavascriptManager
import fr.velvovan.ivet_core.services.JavascriptPlugin
import fr.velvovan.ivet_core.utils.RxBus
import fr.velvovan.ivet_core.utils.observing
import fr.velvovan.ivet_scanner.scan.BarcodeCaptureActivity

import com.google.android.gms.vision.barcode.Barcode

import io.reactivex.disposables.Disposable

import org.json.JSONException
import org.json.JSONObject

/**
 * Maps the Vision Barcode format constant to a short lowercase name, for example Barcode.EAN_13
 * gives "ean13"; any unlisted format yields an empty string.
 */
val Barcode.formatString: String
    get() = when (format) {
        Barcode.CODE_128 -> "code128"
        Barcode.CODE_39 -> "code39"
        Barcode.CODE_93 -> "code93"
        Barcode.CODABAR -> "codabar"
        Barcode.DATA_MATRIX -> "datamatrix"
        Barcode.EAN_13 -> "ean13"
        Barcode.EAN_8 -> "ean8"
        Barcode.ITF -> "itf"
        Barcode.QR_CODE -> "qrcode"
        Barcode.UPC_A -> "upcA"
        Barcode.UPC_E -> "upcE"
        Barcode.PDF417 -> "pdf417"
        Barcode.AZTEC -> "aztec"
        else -> ""
    }

class ScannerJavascript: JavascriptPlugin {

    val TAG = "ScannerAPI Java"

    // region JavascriptPlugin interface
    override var manager: JavascriptManager? by observing(null) {
        // context follows the manager's hostingActivity, so a null manager gives a null context,
        // and startScanning does nothing without one.
        context = manager?.hostingActivity
    }

    override fun handleIntent(intent: Intent): String? {
        return null
    }
    // endregion

    // region Properties
    var context: Activity? = null
    var numberToScan = 0
    /**
     * The three RxBus subscriptions that startScanning creates; dismissScanner disposes all of
     * them.
     */
    var scanListener: Disposable? = null
    var beepListener: Disposable? = null
    var dismissListener: Disposable? = null
    /**
     * Set by dismiss with a delay of zero or less, and reset by startScanning; while true,
     * keepScanning won't restart and showHtml's completion publishes SendFinishEvent.
     */
    var shouldDismiss = false
    var jsonObject: JSONObject? = null
    // endregion

    // region Scanner
    @JavascriptInterface
    @Throws(JSONException::class)
    fun startScanning(number: Int, options: String) {
        // Does nothing when no hosting activity is known; malformed options make JSONObject throw
        // JSONException before any state changes.
        context?.let { context ->
            jsonObject = JSONObject(options)

            // Players are recreated on every call, the old ones released; the beep methods do
            // nothing before the first startScanning.
            successMediaPlayer?.release()
            errorMediaPlayer?.release()
            successMediaPlayer = MediaPlayer.create(context, R.raw.beep)
            errorMediaPlayer = MediaPlayer.create(context, R.raw.error)

            shouldDismiss = false
            numberToScan = number
            // JSONObject.quote escapes both values, so quotes in a code can't break the script;
            // type ean13 and code 123 give scannerAPI.didScan("ean13", "123").
            scanListener = RxBus.listen(ScanEvent::class.java).subscribe { event ->
                manager?.executeJavascript("scannerAPI.didScan(${JSONObject.quote(event.type)}, ${JSONObject.quote(event.code)})")
            }
            beepListener = RxBus.listen(BeepEvent::class.java).subscribe { beepSuccess() }

            // codes is inserted raw, so it must already be a valid JavaScript expression such as a
            // JSON array; after notifying the page the session is torn down.
            dismissListener = RxBus.listen(FinishEvent::class.java).subscribe { event ->
                if (event.codes != null) {
                    manager?.executeJavascript("scannerAPI.finish(${event.codes})")
                } else {
                    manager?.executeJavascript("scannerAPI.finish()")
                }
                dismissScanner()
            }

            val intent = Intent(context, BarcodeCaptureActivity::class.java)
            // Zero requests an open-ended session; any other number adds no extra here.
            if (number == 0) {
                intent.putExtra("infinite", true)
            }
            jsonObject?.let {

                if (it.has("ok")) {
                    intent.putExtra("buttonString", it.getString("ok"))
                }

                if (it.has("split")) {
                    intent.putExtra("split", it.getInt("split"))
                } else {
                    // split defaults to 100 when the options omit it.
                    intent.putExtra("split", 100)
                }

                if (it.has("splitUrl")) {
                    intent.putExtra("splitUrl", it.getString("splitUrl"))
                }

                if (it.has("existingCodes")) {
                    val existingCodes: ArrayList<HashMap<String, String>> = ArrayList()
                    val jsonArray = it.getJSONArray("existingCodes")
                    for (i in 0 until jsonArray.length()) {
                        val code = jsonArray.getJSONObject(i)
                        // Entries lacking code or quantity are skipped; quantity is read as a
                        // double and stored as text, so 3 becomes "3.0".
                        if (code.has("code") && code.has("quantity")) {
                            existingCodes.add(
                                hashMapOf<String, String>()
                                    .apply {
                                        this["code"] = code.getString("code")
                                        this["quantity"] = code.getDouble("quantity").toString()
                                    }
                            )
                        }
                    }
                    // An ArrayList of HashMaps is Serializable, which lets putExtra accept it.
                    intent.putExtra("existingCodes", existingCodes)
                }
            }
            context.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun keepScanning() {
        // Handler() posts to the calling thread's Looper; the flag is read only when the 2000 ms
        // delay expires, so a dismiss(0) in that window prevents the restart.
        Handler().postDelayed({
            if (!shouldDismiss) {
                RxBus.publish(RestartScanningEvent())
            }
        }, 2000)
    }

    @JavascriptInterface
    fun dismiss(delay: Double) {
        // A positive delay in seconds finishes after delay*1000 ms, so 1.5 gives 1500 ms; zero or
        // negative only marks dismissal pending and leaves the finish to the next showHtml
        // completion.
        if (delay > 0.0) {
            Handler().postDelayed({
                RxBus.publish(SendFinishEvent())
            }, (delay * 1000).toLong())
        } else {
            shouldDismiss = true
        }
    }

    @JavascriptInterface
    fun showHtml(html: String) {
        // The completion publishes SendFinishEvent only if dismissal is pending when the
        // completion runs.
        RxBus.publish(HtmlEvent(html) {
            if (shouldDismiss) {
                RxBus.publish(SendFinishEvent())
            }
        })
    }

    @JavascriptInterface
    fun showHTMLInBuffer(html: String) {
        RxBus.publish(HtmlBufferEvent(html))
    }

    fun dismissScanner() {
        // Disposing first stops any further FinishEvent, scan or beep from reaching this session
        // before DismissEvent is published.
        dismissListener?.dispose()
        scanListener?.dispose()
        beepListener?.dispose()
        RxBus.publish(DismissEvent())
    }
    // endregion

    // region Sounds
    var successMediaPlayer: MediaPlayer? = null
    var errorMediaPlayer: MediaPlayer? = null

    @JavascriptInterface
    fun productNotFound() {
        Log.d(TAG, "Product not found")
        // The fixed message goes out with an empty completion, so it never triggers a finish.
        RxBus.publish(HtmlEvent("Produit non trouvé") {})
    }

    @JavascriptInterface
    fun beepSuccess() {
        successMediaPlayer?.start()
    }

    @JavascriptInterface
    fun beepError() {
        errorMediaPlayer?.start()
    }
    // endregion
}
