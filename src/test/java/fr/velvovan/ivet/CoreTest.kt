/*
 * Robolectric tests that drive MainActivity's JavascriptManager through the shadow WebView. They
 * call the WebViewClient, DownloadListener and WebChromeClient callbacks as the engine would, then
 * check the URL loaded, the scripts evaluated and the intents started. request and chooserParams
 * build the minimal framework objects those callbacks take. Each test starts from launch(), and
 * the page-ready test adds the LoadedWebView shadow through @Config.
 */
package fr.velvovan.ivet

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import fr.velvovan.ivet_core.services.JavascriptManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File

/** The WebView engine's progress once a page is loaded. */
@Implements(WebView::class)
class LoadedWebView : ShadowWebView() {
    /**
     * Shadow method standing in for WebView.getProgress, so the engine reads as fully loaded.
     */
    @Implementation
    protected fun getProgress() = 100
}

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    /**
     * Main frame, GET, with a gesture and no redirect, so only the URL varies between calls to
     * shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Accepts any type; capture picks between the file path and the photo path in the upload test.
     */
    private fun chooserParams(capture: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test
    fun startLoadsHomeAndRegistersInterfaces() {
        val activity = launch().get()
        assertEquals("http://localhost:8080/", activity.web.lastLoadedUrl)
        // Push and Scanner match MainActivity's plugin keys.
        for (name in listOf("Log", "Core", "Push", "Scanner")) {
            assertNotNull(name, activity.web.getJavascriptInterface(name))
        }
        // Nothing reaches the page before it is ready
        assertNull(activity.web.lastEvaluatedJavascript)
    }

    @Test
    @Config(shadows = [LoadedWebView::class])
    fun pageReadyInjectsAssetsThenSendsQueuedEvents() {
        val activity = launch().get()
        // Called as the engine would call it. The first script asks whether the page already has
        // TransnetMobile, and page() answers "null".
        activity.web.webViewClient.onPageFinished(activity.webView, activity.web.lastLoadedUrl)
        assertEquals("TransnetMobile.isMobile();", activity.page())
        // Each page() call answers the last script and runs what was posted next. After the null
        // answer, a script holding Promise is injected, and then one defining
        // window.TransnetMobile.
        assertTrue(activity.page()!!.contains("Promise"))
        assertTrue(activity.page()!!.contains("window.TransnetMobile"))
        idle()
        // app_did_launch was queued at start and reaches the page only after the injection.
        assertEquals("(\"app_did_launch\")", lifecycle(activity))
        // The manager called MainActivity.pageFinished, which hid the loading view.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading)!!.visibility)

        // The same URL finishing again injects nothing more
        activity.web.webViewClient.onPageFinished(activity.webView, activity.web.lastLoadedUrl)
        idle()
        assertEquals("(\"app_did_launch\")", lifecycle(activity))
        // A reload is a new page: it gets the assets again
        activity.web.webViewClient.onPageStarted(activity.webView, activity.web.lastLoadedUrl, null)
        activity.web.webViewClient.onPageFinished(activity.webView, activity.web.lastLoadedUrl)
        assertEquals("TransnetMobile.isMobile();", activity.page())

        // A page that has TransnetMobile gets no assets, and its events all the same
        val other = launch().get()
        other.web.webViewClient.onPageFinished(other.webView, other.web.lastLoadedUrl)
        // Answering "true" tells the app the page already defines TransnetMobile, so no asset
        // scripts follow.
        assertEquals("TransnetMobile.isMobile();", other.page("true"))
        idle()
        assertEquals("(\"app_did_launch\")", lifecycle(other))
    }

    @Test
    fun internalLinksStayAndOthersOpenOutside() {
        val activity = launch().get()
        val client = activity.web.webViewClient
        // false keeps the load in the WebView, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("http://app.localhost/page")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // true means the app took the link itself, passing it on in an ACTION_VIEW intent with the
        // URL as data.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/doc")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/doc", intent.dataString)
        // A host that only ends with the same letters is foreign
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("http://evillocalhost/page")))
        assertEquals("http://evillocalhost/page", shadowOf(activity).nextStartedActivity.dataString)

        // A link that no installed app opens is dropped
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("unknown:thing")))
    }

    @Test
    fun downloadsAreSavedAndOffered() {
        val activity = launch().get()
        val download = activity.web.downloadListener
        // A data URL whose filename part names the file. The test expects the base64 payload as
        // the file's text in cacheDir, shared through the FileProvider authority inside a chooser.
        download.onDownloadStart("data:application/pdf;filename:bill.pdf;base64,SGVsbG8=", "", "", "", 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("fr.velvovan.ivet.external_provider", uri.authority)
        assertEquals("Hello", File(activity.cacheDir, "bill.pdf").readText())

        // A name that leaves the cache dir is refused
        download.onDownloadStart("data:application/pdf;filename:..;base64,SGVsbG8=", "", "", "", 0)
        assertNull(shadowOf(activity).nextStartedActivity)

        // Ordinary URLs are not saved but opened with ACTION_VIEW.
        download.onDownloadStart("https://example.org/bill.pdf", "", "", "", 0)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With resolution checked, an unknown scheme must not throw.
        download.onDownloadStart("unknown:bill.pdf", "", "", "", 0)
    }

    @Test
    fun fileUploadAsksPermissionsThenHandsTheChoiceBack() {
        val activity = launch().get()
        val chrome = activity.web.webChromeClient!!
        var chosen: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { chosen = it }
        // Without permissions it returns false and requests both, in this order.
        assertFalse(chrome.onShowFileChooser(activity.webView, callback, chooserParams(false)))
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE, CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
        // After the grant, true means a chooser activity was started and now owns the callback.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, chooserParams(false)))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(JavascriptManager.FILECHOOSER_CODE, started.requestCode)
        // receiveResult goes through MainActivity.onActivityResult to the manager, which hands the
        // result's URI to the callback.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        assertEquals("content://docs/1", chosen!!.single().toString())

        // With capture, the photo taken is handed back through the FileProvider
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, chooserParams(true)))
        val photo = shadowOf(activity).nextStartedActivityForResult
        assertEquals(JavascriptManager.REQUEST_TAKE_PHOTO, photo.requestCode)
        // The camera result carries no data; the URI handed back is the one the app made for the
        // photo.
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, null)
        assertEquals("fr.velvovan.ivet.external_provider", chosen!!.single().authority)
    }

    @Test
    fun coreAnswersInternetAndOpensPopups() {
        val activity = launch().get()
        activity.manager.getInternetConnection()
        // The answer is evaluated as a script on the page, with the shadow connectivity reporting
        // a connection.
        assertEquals("TransnetProxyAndroid.answerInternet(true)", activity.page())
        // print only has to run without throwing.
        activity.manager.print("from the page")

        val transport = activity.webView.WebViewTransport()
        val message = Message.obtain(android.os.Handler(android.os.Looper.getMainLooper()), 0, transport)
        // The message's obj is a WebViewTransport; returning true with transport.webView filled in
        // gives the popup its own WebView.
        assertTrue(activity.web.webChromeClient!!.onCreateWindow(activity.webView, false, true, message))
        assertNotNull(transport.webView)
    }
}
