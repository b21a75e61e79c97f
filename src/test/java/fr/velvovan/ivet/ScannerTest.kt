/*
 * Tests the Scanner plugin together with BarcodeCaptureActivity. startScanning builds the screen
 * from the intent the plugin started, detect feeds it codes as the detector would, and the scripts
 * evaluated on the main page show what the plugin reported. The screen's side works through RxBus
 * events and UI-thread posts, so the main looper is run before each check.
 */
package fr.velvovan.ivet

import android.os.Looper
import android.util.SparseArray
import android.widget.TextView
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import fr.velvovan.ivet_scanner.R
import fr.velvovan.ivet_scanner.ScannerJavascript
import fr.velvovan.ivet_scanner.scan.BarcodeCaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    private lateinit var activity: MainActivity
    /**
     * Looked up by the key MainActivity gave the plugin.
     */
    private val scanner get() = activity.manager.plugins.getValue("Scanner") as ScannerJavascript

    @Before
    fun start() {
        // As a device's decoder would, the media player knows the app's sounds
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        activity = launch().get()
    }

    /** The page calls startScanning; the system opens the screen it asks for. */
    private fun startScanning(number: Int, options: String): BarcodeCaptureActivity {
        scanner.startScanning(number, options)
        // The intent the plugin started is built into a real screen, since Robolectric does not
        // start it on its own.
        return Robolectric.buildActivity(BarcodeCaptureActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
    }

    /** Google's barcode engine would hand the screen's processor what it found in a frame. */
    private fun BarcodeCaptureActivity.detect(code: String) = receiveDetections(
        Detector.Detections(SparseArray<Barcode>().apply {
            // Barcode.EAN_13 reaches the page as "ean13" through formatString.
            put(0, Barcode().apply { format = Barcode.EAN_13; rawValue = code; displayValue = code })
        }, Frame.Metadata(), true)
    )

    private fun idleFor(seconds: Double) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    @Test
    fun scansOneCodeAtATimeThenDismisses() {
        // number 1 selects single mode, and the ok option becomes the finish button's text.
        val screen = startScanning(1, """{"ok":"Done"}""")
        assertEquals("Done", screen.findViewById<TextView>(R.id.finish)!!.text.toString())

        assertEquals("scannerAPI.didScan(\"ean13\", \"3760001\")", activity.scriptAfter { screen.detect("3760001") })
        // The next code waits for keepScanning, two seconds later
        activity.webView.evaluateJavascript("", null)
        screen.detect("3760002")
        idle()
        // Still empty: the second code was dropped because scanning was off.
        assertEquals("", activity.web.lastEvaluatedJavascript)
        scanner.keepScanning()
        idleFor(2.0)
        // Only after keepScanning and the delay does a detected code reach the page again.
        assertEquals("scannerAPI.didScan(\"ean13\", \"3760002\")", activity.scriptAfter { screen.detect("3760002") })

        // dismiss(0.5) acts after half a second, finishing the screen and sending finish() without
        // counts.
        assertEquals("scannerAPI.finish()", activity.scriptAfter { scanner.dismiss(0.5); idleFor(0.5) })
        assertTrue(screen.isFinishing)
    }

    @Test
    fun infiniteScanningCountsCodesFromTheExistingOnes() {
        // number 0 selects infinite mode. The existing code starts at 2, so two more scans give 4,
        // and the new code gets 1.
        val screen = startScanning(0, """{"existingCodes":[{"code":"3760001","quantity":2}]}""")
        screen.detect("3760001")
        screen.detect("3760001")
        screen.detect("3760002")
        // Each counted scan publishes BeepEvent, which plays the success player.
        assertTrue(scanner.successMediaPlayer!!.isPlaying)
        val finish = activity.scriptAfter { screen.findViewById<TextView>(R.id.finish)!!.performClick() }
        // The order follows the screen's LinkedHashMap, with the preloaded code first.
        assertEquals("scannerAPI.finish([{\"code\":\"3760001\",\"quantity\":4},{\"code\":\"3760002\",\"quantity\":1}])", finish)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun screenShowsHtmlAndFinishesWhenADismissIsPending() {
        val screen = startScanning(1, "{}")
        scanner.showHTMLInBuffer("<i>2 produits</i>")
        scanner.productNotFound()
        idle()
        // Both texts are set on the UI thread, hence the idle; the HTML tags do not show in the
        // text.
        assertEquals("2 produits", screen.findViewById<TextView>(R.id.buffer)!!.text.toString())
        assertEquals("Produit non trouvé", screen.findViewById<TextView>(R.id.html)!!.text.toString())
        // Neither call closes the screen.
        assertFalse(screen.isFinishing)

        scanner.dismiss(0.0)
        // dismiss(0.0) leaves a dismiss pending; the next showHtml completes it, which sends
        // finish() and closes the screen.
        assertEquals("scannerAPI.finish()", activity.scriptAfter { scanner.showHtml("<b>Vacciné</b>") })
        assertEquals("Vacciné", screen.findViewById<TextView>(R.id.html)!!.text.toString())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun beepsPlayTheirSounds() {
        startScanning(1, "{}")
        scanner.beepError()
        assertTrue(scanner.errorMediaPlayer!!.isPlaying)
        // Each beep has its own player, so the error beep leaves the success player silent.
        assertFalse(scanner.successMediaPlayer!!.isPlaying)
        scanner.beepSuccess()
        assertTrue(scanner.successMediaPlayer!!.isPlaying)
    }
}
