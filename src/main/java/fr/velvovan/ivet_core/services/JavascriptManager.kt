/*
 * Runs a web app inside a WebView and connects it to the Android side. Assigning webView sets up
 * its clients, settings and JavaScript interfaces; startApplication then loads the start URL and
 * subscribes to connectivity changes. Lifecycle and network events wait in appEvent until
 * onPageFinished has injected the bridge scripts and set jsIsReady, and are then passed to page
 * script in order. Navigation to hosts outside config.allowedInternalURLs, downloads and base64
 * data URLs are handed to other apps through intents. A file chooser opened by the page is held in
 * filePathCallback until the hosting activity forwards the result to onActivityResult; camera
 * captures are first rewritten upright from their EXIF orientation.
 */
package fr.velvovan.ivet_core.services

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ProcessLifecycleOwner
import fr.velvovan.ivet_core.R
import fr.velvovan.ivet_core.receiver.NetworkChange
import fr.velvovan.ivet_core.utils.RxBus
import fr.velvovan.ivet_core.utils.observing
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date

/**
 * hostingActivity supplies the context for intents, assets, permissions and files. Each plugin is
 * registered as a JavaScript interface under its map key.
 */
class JavascriptManager(
    val config: Config
    , val hostingActivity: Activity
    , val plugins: Map<String, JavascriptPlugin>
    , val pageFinishedListener: PageFinishedListener
) {

    /**
     * Because init adds it to ProcessLifecycleOwner, it observes the whole process's foreground
     * and background changes, not those of hostingActivity alone.
     */
    val appObserver = ForegroundBackgroundListener()

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(appObserver)
        appObserver.setManager(this)
    }

    val TAG = "JavascriptManager"
    /**
     * URL whose scripts were last injected. onPageFinished compares against it so each page load
     * injects the scripts once.
     */
    var currentUrl = ""
    /**
     * FIFO queue of events not yet delivered to the page. dequeueAppEvent removes them from the
     * front.
     */
    val appEvent: MutableList<AppEvent> = ArrayList()

    /**
     * Replaced on each startApplication call, so only the latest NetworkChange subscription
     * reports events.
     */
    var networkDisposable: Disposable? = null
    var loadScript = true
    /**
     * Gate for dequeueAppEvent. It is set true once scripts are in place on a finished page.
     */
    var jsIsReady = false
    /**
     * Absolute path of the last file made by createImage. rotateImageForPrint reads its EXIF data
     * and overwrites it.
     */
    var photoPath: String? = null
    /**
     * Content URI of the camera output file. onActivityResult hands it back to the page for
     * REQUEST_TAKE_PHOTO results.
     */
    var saveUri: Uri? = null

    // Setting the WebView configures its clients and registers the JS interfaces
    var webView by observing<WebView?>(null) {
        addClient()
        loadPlugins()
    }

    /**
     * value is the string passed to the page's lifecycle callback by dequeueAppEvent.
     */
    enum class AppEvent(val value: String) {
        DidLaunch("app_did_launch"),
        DidWakeUp("app_did_wake_up"),
        DidGoInBackground("app_did_go_in_background"),
        DidTerminate("app_did_terminate"),
        DidRotate("app_did_rotate"),
        DidLooseConnection("app_did_loose_connection"),
        DidRetreiveConnection("app_did_retreive_connection")
    }

    companion object {
        /**
         * Static copy of the config last passed to startApplication. It stays null until that
         * call.
         */
        var config: Config? = null
        /**
         * Request codes given to startActivityForResult. onActivityResult gives REQUEST_TAKE_PHOTO
         * its own case and treats every other code as a content pick.
         */
        val FILECHOOSER_CODE = 12
        val REQUEST_TAKE_PHOTO = 13
    }

    interface PageFinishedListener {
        fun pageFinished()
    }

    /**
     * The manager itself is exposed under both "Log" and "Core", so page script can reach print
     * and getInternetConnection through either name. Each plugin gets its manager reference before
     * registration. Interfaces added this way only appear in pages loaded afterwards, so this must
     * run before startApplication loads the URL.
     */
    fun loadPlugins() {
        webView?.addJavascriptInterface(this, "Log")
        webView?.addJavascriptInterface(this, "Core")
        plugins.forEach {
            it.value.manager = this
            webView?.addJavascriptInterface(it.value, it.key)
        }
    }

    fun startApplication(intent: Intent) {
        var url = config.homeUrl
        Companion.config = config

        // The first plugin handling the intent decides the start URL
        for ((_, plugin) in plugins) {
            val handledUrl = plugin.handleIntent(intent)
            if (handledUrl != null) {
                url = handledUrl
                break
            }
        }

        // At this point no page has finished loading, so DidLaunch stays queued until the first
        // injection completes.
        logEvent(AppEvent.DidLaunch)

        webView?.loadUrl(url)
        // Third-party cookies are allowed for this WebView only. The call is skipped while webView
        // is null.
        webView?.let { CookieManager.getInstance().setAcceptThirdPartyCookies(it, true) }

        // The previous subscription is disposed first, so calling startApplication again does not
        // report each connectivity change twice.
        networkDisposable?.dispose()
        networkDisposable = RxBus.listen(NetworkChange::class.java).subscribe {
            logEvent(if (it.hasInternet) AppEvent.DidRetreiveConnection else AppEvent.DidLooseConnection)
        }
    }

    /**
     * Queues the event, then tries to drain the queue. Before jsIsReady the event simply waits.
     */
    fun logEvent(event: AppEvent) {
        appEvent.add(event)
        dequeueAppEvent()
    }

    /**
     * Sends one event per call, then recurses until the queue is empty. For example, with a queue
     * of [DidLaunch, DidLooseConnection] it posts "app_did_launch" and then
     * "app_did_loose_connection". The posts are made in queue order.
     */
    fun dequeueAppEvent() {
        if (jsIsReady && appEvent.size > 0) {
            val event = appEvent.removeAt(0)
            executeJavascript("TransnetMobile.lifecycleCallback(\"${event.value}\")")
            dequeueAppEvent()
        }
    }

    /**
     * Parses a URL such as "data:application/pdf;filename:report.pdf;base64,..." by splitting on
     * ';'. Here filename becomes "report.pdf" and base64 becomes the payload. Without a filename
     * segment, "document.pdf" is used.
     */
    fun handleB64(url: String) {
        var filename = "document.pdf"
        var base64 = ""

        url.split(";").forEach {
            when {
                it.startsWith("filename:") -> filename = it.removePrefix("filename:")
                it.startsWith("base64,") -> base64 = it.removePrefix("base64,")
                it.startsWith("data:") -> it.removePrefix("data:")
            }
        }

        try {
            // An invalid payload makes Base64.decode throw IllegalArgumentException, which the
            // catch below handles before anything is written or shown.
            val decoded = Base64.decode(base64, Base64.DEFAULT)
            val cacheDir = hostingActivity.cacheDir.canonicalFile
            // File(filename).name keeps only the last path segment, so "../x" becomes "x" in the
            // cache dir. A name like ".." still resolves outside the cache dir and is rejected by
            // the canonical-parent check.
            val tmpFile = File(cacheDir, File(filename).name)
            if (tmpFile.canonicalFile.parentFile != cacheDir) {
                throw IOException("Invalid file name: $filename")
            }

            tmpFile.delete()
            tmpFile.writeBytes(decoded)

            val context = hostingActivity.applicationContext
            // The authority must match a FileProvider declared for the app whose paths cover the
            // cache dir. Otherwise getUriForFile throws and the catch below handles it.
            val uri = FileProvider.getUriForFile(context,
                context.packageName + ".external_provider",
                tmpFile
            )

            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The MIME type comes from the provider, which derives it from the file extension.
                setDataAndType(uri, hostingActivity.contentResolver.getType(uri))
                putExtra(Intent.EXTRA_STREAM, uri)
            }

            val viewIntent = Intent().apply {
                action = Intent.ACTION_VIEW
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setDataAndType(uri, hostingActivity.contentResolver.getType(uri))
                putExtra(Intent.EXTRA_STREAM, uri)
            }

            // The chooser lists share targets, and EXTRA_INITIAL_INTENTS adds apps that can view
            // the file.
            val dialog = Intent.createChooser(shareIntent, context.getString(R.string.open_in))
            dialog.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(viewIntent))

            hostingActivity.startActivity(dialog)
        } catch (e: Exception) {
            // On any failure the exception is only printed. The page receives no result.
            e.printStackTrace()
        }
    }

    /**
     * Must run once webView is set. It enables JavaScript, DOM storage and multiple windows, then
     * installs the download listener and the chrome and view clients.
     */
    fun addClient() {
        val webClient = object : WebViewClient() {
            // A new page, even at the same URL, needs the scripts again
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                currentUrl = ""
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // onPageFinished can fire more than once for one URL. The currentUrl check limits
                // injection to once per load.
                if (currentUrl != url) {
                    currentUrl = url
                    // Only after injection completes does jsIsReady become true and the queued
                    // events get flushed.
                    loadScripts {
                        jsIsReady = true
                        dequeueAppEvent()
                    }
                }

                // pageFinished is reported only when progress has reached 100, which skips
                // callbacks for partial loads.
                if (view.progress == 100) {
                    pageFinishedListener.pageFinished()
                }

            }

            // Returning false lets the WebView load the URL itself, while true means the URL was
            // handled here. A host stays in the WebView if it equals an allowed entry or ends with
            // "." plus that entry. With "example.org" allowed, "app.example.org" stays, while
            // "badexample.org" goes to an external app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request != null) {
                    if (
                        request.url.host != null &&
                        request.isForMainFrame
                    ) {
                        Log.d(TAG, "Try to load : " + request.url.host)

                        for (url in config.allowedInternalURLs) {
                            val reqUrl = request.url.host

                            if (reqUrl == url || reqUrl?.endsWith(".$url") == true) {
                                return false
                            }
                        }
                    }

                    // Subframe requests, host-less URLs such as mailto: or tel:, and non-matching
                    // hosts all go to an external viewer.
                    val browserIntent = Intent(Intent.ACTION_VIEW).apply {
                        data = request.url
                    }
                    try {
                        hostingActivity.startActivity(browserIntent)
                    } catch (e: ActivityNotFoundException) {
                        Log.e(TAG, "No app to open " + request.url, e)
                    }
                }
                // The WebView never loads these URLs itself, even when no app could open them.
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                Log.d(TAG, "error code : " + errorCode + " desc : " + (description ?: ""))
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    TODO("VERSION.SDK_INT < M")
                }
                if (error != null) {
                    Log.d(
                        TAG,
                        "error : " + "${error.description}" + " code : " + error.errorCode + " request : " + request!!.url
                    )
                }
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                Log.d(TAG, "Did receive auth request")
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                Log.d(TAG, "onReceivedHttpError")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedClientCertRequest(
                view: WebView?,
                request: ClientCertRequest?
            ) {
                Log.d(TAG, "onReceivedClientCertRequest")
                super.onReceivedClientCertRequest(view, request)
            }

            // Deferring to super keeps WebViewClient's default, which cancels the request on
            // certificate errors.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                Log.d(TAG, "onReceivedSslError")
                super.onReceivedSslError(view, handler, error)
            }

            override fun onReceivedLoginRequest(
                view: WebView?,
                realm: String?,
                account: String?,
                args: String?
            ) {
                Log.d(TAG, "onReceivedLoginRequest")
                super.onReceivedLoginRequest(view, realm, account, args)
            }

            override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
                Log.d(TAG, "onScaleChanged")
                super.onScaleChanged(view, oldScale, newScale)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                Log.d(TAG, "onLoadResources : " + url!!)
                super.onLoadResource(view, url)
            }

        }
        webView?.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // With multiple windows enabled, window.open and target=_blank links call
            // onCreateWindow instead of replacing the current page.
            settings.setSupportMultipleWindows(true)
            setDownloadListener { url, _, _, _, _ ->
                if (url.indexOf("base64,") != -1) {
                    handleB64(url)
                } else {
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(url)
                        try {
                            webView?.context?.startActivity(this)
                        } catch (e: ActivityNotFoundException) {
                            Log.e(TAG, "No app to open $url", e)
                        }
                    }
                }
            }
            webChromeClient = object : WebChromeClient() {

                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    // With no view, the call returns true without sending resultMsg.
                    if (view == null) return true

                    // WebView loads the popup's content into the view passed back through
                    // WebViewTransport, but only after the message is sent. If the message carries
                    // no transport, no view is attached.
                    val newWebView = WebView(view.context)
                    when (val transport = resultMsg?.obj as? WebView.WebViewTransport) {
                        null -> Unit
                        else -> transport.setWebView(newWebView)
                    }
                    resultMsg?.sendToTarget()
                    return true
                }

                override fun onShowFileChooser(
                    view: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: WebChromeClient.FileChooserParams?
                ): Boolean {
                    // Without both permissions, askFilePermission shows the permission request and
                    // false is returned. This tells WebView the callback will not be used, so the
                    // page must open the chooser again.
                    if(askFilePermission()) {
                        // WebView expects each callback to be answered. An unanswered earlier one
                        // gets null before it is replaced.
                        if (this@JavascriptManager.filePathCallback != null) {
                            this@JavascriptManager.filePathCallback?.onReceiveValue(null)
                        }
                        val context = view?.context as? Activity ?: return false
                        this@JavascriptManager.filePathCallback = filePathCallback
                        var takePictureIntent: Intent? = null
                        // When the input asks for capture, the chooser wraps only the camera
                        // intent. Otherwise it wraps a generic content picker.
                        if (fileChooserParams?.isCaptureEnabled == true) {
                            takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).also {
                                var photoFile: File? = null
                                try {
                                    photoFile = createImage()
                                } catch (ex: IOException) {
                                    Log.e(TAG, "Image file creation failed", ex)
                                }

                                // Continue only if the File was successfully created
                                photoFile?.also { file ->
                                    val photoURI: Uri = FileProvider.getUriForFile(
                                        context, context.applicationContext.packageName + ".external_provider",
                                        file
                                    )
                                    // onActivityResult returns this URI, because the camera writes
                                    // the photo to EXTRA_OUTPUT rather than returning it in the
                                    // result intent.
                                    saveUri = photoURI
                                    it.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                }
                            }
                        }
                        val contentIntent: Intent = Intent(Intent.ACTION_GET_CONTENT).also {
                            it.addCategory(Intent.CATEGORY_OPENABLE)
                            it.type = "*/*"
                        }
                        val chooser = Intent(Intent.ACTION_CHOOSER)
                        if (takePictureIntent != null) {
                            chooser.putExtra(Intent.EXTRA_INTENT, takePictureIntent)
                            chooser.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.choose_file))
                            // This request code tells onActivityResult to answer with saveUri
                            // instead of the result intent's data.
                            context.startActivityForResult(chooser, REQUEST_TAKE_PHOTO)
                        } else {
                            chooser.putExtra(Intent.EXTRA_INTENT, contentIntent)
                            chooser.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.choose_file))
                            context.startActivityForResult(chooser, FILECHOOSER_CODE)
                        }
                        return true
                    } else
                        return false
                }
            }
            webViewClient = webClient
        }
    }

    fun loadScripts(completion: () -> Unit) {
        // Inject the scripts only when the page does not already provide TransnetMobile
        executeJavascript("TransnetMobile.isMobile();") {
            // evaluateJavascript returns a JSON string. If the object is missing, the call fails
            // in JS and yields "null", toBoolean gives false, and both files are injected.
            val hasTM = it.toBoolean()

            if (!hasTM) {
                // The promise library goes in before the bridge script. The nested completions
                // keep this order because the second injection starts only after the first has
                // been evaluated.
                injectJSFile("js/promise-7.0.4.min.js") {
                    injectJSFile("js/TransnetAndroid.js", completion)
                }
            } else {
                completion()
            }
        }
    }

    fun injectJSFile(file: String, completion: () -> Unit = {}) {
        val input = hostingActivity.assets.open(file)
        if (input == null) {
            return
        }

        val buffer = ByteArray(input.available())
        input.read(buffer)
        input.close()

        // byte buffer into a string
        val charset = Charset.forName("UTF-8")
        val text = String(buffer, charset)

        // The evaluation result is ignored. Only completion ordering matters to callers.
        executeJavascript(text) { completion() }
    }

    /**
     * If webView is null, the script is dropped and callback never runs, so a loadScripts
     * completion would not fire. The post moves evaluation to the WebView's UI thread, which
     * JavascriptInterface calls like getInternetConnection need because they arrive on another
     * thread.
     */
    fun executeJavascript(javascript: String, callback: (String) -> Unit = {}) {
        val wView = webView ?: return
        wView.post {
            wView.evaluateJavascript(javascript) {
                callback(it)
            }
        }
    }

    /**
     * Exposed to page script as Log.print and Core.print.
     */
    @JavascriptInterface
    fun print(string: String) {
        Log.d(TAG, string)
    }

    /**
     * Returns nothing to the caller. Instead it answers asynchronously by calling the page's
     * answerInternet with true or false. A network that is still connecting counts as connected.
     */
    @JavascriptInterface
    fun getInternetConnection() {
        val cm = hostingActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        val isConnected: Boolean = activeNetwork?.isConnectedOrConnecting == true
        executeJavascript("TransnetProxyAndroid.answerInternet(" + (if (isConnected) "true" else "false") + ")")
    }

    @kotlin.jvm.Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName: String = "JPEG_" + timeStamp + "_"
        val storageDir: File = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        )
    }

    // MARK - Camera
    var mCameraPhotoPath: String? = null
    /**
     * Pending chooser callback. It is set in onShowFileChooser and cleared after onActivityResult
     * answers it.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Any result other than RESULT_OK delivers null, which WebView treats as a cancelled choice.
     * An OK camera result is rotated upright and returned as saveUri. Other OK results return the
     * intent's data string, or mCameraPhotoPath when no intent came back.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        var results: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK) { // Check that the response is a good one
            if (requestCode == REQUEST_TAKE_PHOTO) {
                if (saveUri != null) {
                    rotateImageForPrint(saveUri!!)
                    results = arrayOf(saveUri!!)
                } // If there is not data, then we may have taken a photo
            } else if (intent == null) {
                if (mCameraPhotoPath != null) {
                    results = arrayOf(Uri.parse(mCameraPhotoPath))
                }
            } else {
                val dataString: String? = intent.dataString
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
        }
        filePathCallback?.onReceiveValue(results)
        // Clearing the callback keeps the next onShowFileChooser from answering an already
        // answered callback with null.
        filePathCallback = null
    }

    /**
     * createTempFile adds a random part to the "img_" plus timestamp prefix, so two captures in
     * the same second get different files. Writing to the public Pictures directory is why
     * WRITE_EXTERNAL_STORAGE is requested.
     */
    private fun createImage(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName: String = "img_" + timeStamp + "_"
        val storageDir: File = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        return File.createTempFile(imageFileName, ".jpg", storageDir).apply {
            photoPath = absolutePath
        }
    }

    /**
     * On API 23 and above, both permissions are needed. If either is missing, both are requested
     * with code 1 and false returns at once, and the grant result goes to the activity, not here.
     * Below API 23, permissions are granted at install, so the answer is true.
     */
    fun askFilePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(hostingActivity, WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(hostingActivity, CAMERA) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(hostingActivity,
                    arrayOf(WRITE_EXTERNAL_STORAGE, CAMERA),
                    1
                )
                false
            } else
                true
        } else
            true
    }

    /**
     * Decodes the photo through its content URI but reads the EXIF orientation from photoPath, the
     * same file createImage made. It then overwrites that file as JPEG at quality 90.
     * Bitmap.compress writes no EXIF orientation, so viewers do not rotate the result a second
     * time.
     */
    private fun rotateImageForPrint(uri: Uri): Boolean {
        // Without photoPath there is no EXIF source, so the image is left as the camera wrote it.
        photoPath ?: return false

        val stream = hostingActivity.contentResolver.openInputStream(uri)

        return try {
            val originalImage = stream.use { BitmapFactory.decodeStream(it) }
            val exif = ExifInterface(photoPath!!)
            // ORIENTATION_ROTATE_90 means the pixels must turn 90° clockwise to display upright.
            // For example, a 4000x3000 capture becomes 3000x4000. Other tags, including flips,
            // keep the original bitmap.
            var rotatedImage: Bitmap = when(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> originalImage.rotatedBy(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> originalImage.rotatedBy(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> originalImage.rotatedBy(270f)
                else -> originalImage
            }

            val formattedImage = File(photoPath)
            FileOutputStream(formattedImage).use { fos ->
                rotatedImage.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                fos.flush()
            }
            true
        } catch (e: Exception) {
            // A decode, EXIF or write failure returns false. onActivityResult ignores the result
            // and returns the URI either way.
            false
        }
    }

    /**
     * createBitmap applies the matrix to the whole bitmap and sizes the output to the rotated
     * bounds, so width and height swap for 90 and 270. The true argument filters pixels while
     * rotating.
     */
    private fun Bitmap.rotatedBy(angle: Float): Bitmap {
        val matrix = Matrix().apply {
            postRotate(angle)
        }
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    }
    // MARK - Camera
}
