/*
 * Runs the camera preview through a barcode detector and publishes a ScanEvent for each code
 * found. In infinite mode it also counts codes and beeps; otherwise it stops after one code until
 * a RestartScanningEvent arrives. Page requests come in as RxBus subscriptions held in listeners,
 * which onDestroy disposes along with the camera and the detector. The camera starts only once
 * CAMERA is granted, and it runs while the preview surface exists. Finishing publishes a
 * FinishEvent that carries a JSON count list in infinite mode and null otherwise.
 */
package fr.velvovan.ivet_scanner.scan

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Html
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import fr.velvovan.ivet_core.utils.RxBus
import fr.velvovan.ivet_scanner.BeepEvent
import fr.velvovan.ivet_scanner.DismissEvent
import fr.velvovan.ivet_scanner.FinishEvent
import fr.velvovan.ivet_scanner.HtmlBufferEvent
import fr.velvovan.ivet_scanner.HtmlEvent
import fr.velvovan.ivet_scanner.R
import fr.velvovan.ivet_scanner.RestartScanningEvent
import fr.velvovan.ivet_scanner.ScanEvent
import fr.velvovan.ivet_scanner.SendFinishEvent
import fr.velvovan.ivet_scanner.formatString
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONArray
import org.json.JSONObject

/**
 * The scanner screen opened by ScannerJavascript.startScanning: it publishes each barcode found on
 * RxBus and answers the events that the page sends through ScannerJavascript.
 */
class BarcodeCaptureActivity : Activity(), Detector.Processor<Barcode>, SurfaceHolder.Callback {

    var infinite = false
    /**
     * Cleared after each code in single mode and set back only by RestartScanningEvent; while it
     * is false, detections publish nothing.
     */
    var scanning = true
    /**
     * Counts per code. Insertion order is kept, so the finish JSON lists preloaded codes first and
     * then new ones in the order they were first seen.
     */
    val codes = LinkedHashMap<String, Double>()
    val listeners = CompositeDisposable()
    lateinit var detector: BarcodeDetector
    var cameraSource: CameraSource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_capture)

        infinite = intent.getBooleanExtra("infinite", false)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        (intent.getSerializableExtra("existingCodes") as? ArrayList<HashMap<String, String>>)?.forEach {
            codes[it.getValue("code")] = it.getValue("quantity").toDouble()
        }
        val button = findViewById<Button>(R.id.finish)!!
        intent.getStringExtra("buttonString")?.let { button.text = it }
        button.setOnClickListener { sendFinish() }

        detector = BarcodeDetector.Builder(this).build()
        // Makes each detector frame call receiveDetections on this activity.
        detector.setProcessor(this)

        val html = findViewById<TextView>(R.id.html)!!
        val buffer = findViewById<TextView>(R.id.buffer)!!
        // All subscriptions go into one CompositeDisposable so onDestroy can drop them together.
        listeners.addAll(
            RxBus.listen(RestartScanningEvent::class.java).subscribe { scanning = true },
            RxBus.listen(HtmlEvent::class.java).subscribe { event ->
                runOnUiThread {
                    // Bus events may arrive on any thread, so the view is updated on the UI
                    // thread, and completion runs only after the text is set.
                    html.text = Html.fromHtml(event.html, Html.FROM_HTML_MODE_LEGACY)
                    event.completion()
                }
            },
            RxBus.listen(HtmlBufferEvent::class.java).subscribe { event ->
                runOnUiThread { buffer.text = Html.fromHtml(event.html, Html.FROM_HTML_MODE_LEGACY) }
            },
            RxBus.listen(SendFinishEvent::class.java).subscribe { sendFinish() },
            RxBus.listen(DismissEvent::class.java).subscribe { finish() }
        )

        if (checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            requestPermissions(arrayOf(CAMERA), CAMERA_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Denial or an empty result leaves the camera unstarted; the screen stays open with no
        // preview.
        if (requestCode == CAMERA_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        }
    }

    fun startCamera() {
        cameraSource = CameraSource.Builder(this, detector).setAutoFocusEnabled(true).build()
        // The surface callback is added only after the source exists, so surfaceCreated starts it
        // and surfaceDestroyed stops it.
        findViewById<SurfaceView>(R.id.preview)!!.holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        cameraSource?.start(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        cameraSource?.stop()
    }

    override fun receiveDetections(detections: Detector.Detections<Barcode>) {
        val barcodes = detections.detectedItems
        for (i in 0 until barcodes.size()) {
            // Checked inside the loop, so in single mode a second code in the same frame is
            // dropped.
            if (!scanning) return
            val barcode = barcodes.valueAt(i)
            RxBus.publish(ScanEvent(barcode.formatString, barcode.rawValue))
            if (infinite) {
                // A code seen for the first time starts from 0.0. With an existing quantity of 2,
                // two scans give 4.0.
                codes[barcode.rawValue] = (codes[barcode.rawValue] ?: 0.0) + 1
                RxBus.publish(BeepEvent())
            } else {
                // One code at a time: the page asks for the next with keepScanning
                scanning = false
            }
        }
    }

    override fun release() {}

    fun sendFinish() {
        val counted = codes.map { JSONObject().put("code", it.key).put("quantity", it.value) }
        // In single mode the counts are never sent, only null.
        RxBus.publish(FinishEvent(if (infinite) JSONArray(counted).toString() else null))
    }

    override fun onDestroy() {
        // Disposed first, so no bus event touches the views of a destroyed screen.
        listeners.dispose()
        cameraSource?.release()
        detector.release()
        super.onDestroy()
    }

    companion object {
        const val CAMERA_REQUEST = 1
    }
}
