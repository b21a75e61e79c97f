package fr.velvovan.ivet

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowWebView

/**
 * Does the host's part: starts the manifest's providers, then the launcher activity from its launch
 * intent, as Android would.
 */
fun launch(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    // As on a device, the public Pictures dir lies in external storage
    ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
    // Each run is a new process: FileProvider's static cache of paths starts empty
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers!!.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The lifecycle event that the page got last. */
fun lifecycle(activity: MainActivity) = activity.web.lastEvaluatedJavascript?.removePrefix("TransnetMobile.lifecycleCallback")

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val MainActivity.webView: WebView get() = manager.webView!!
val MainActivity.web: ShadowWebView get() = shadowOf(webView)

/**
 * Plays a page, by default one without TransnetMobile: runs what the app posted, answers the last
 * script evaluated and returns that script.
 */
fun MainActivity.page(answer: String = "null"): String? {
    idle()
    val script = web.lastEvaluatedJavascript
    web.lastEvaluatedJavascriptCallback?.onReceiveValue(answer)
    return script
}

/**
 * The page of the loaded URL finishes loading without TransnetMobile: the app injects both assets
 * and sends the queued events.
 */
fun MainActivity.pageReady() {
    web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
    page()
    page()
    page()
    idle()
}

/** Runs [action], then waits for the script that the app evaluates after it, and returns it. */
fun MainActivity.scriptAfter(action: () -> Unit): String {
    webView.evaluateJavascript("", null)
    action()
    repeat(200) {
        idle()
        web.lastEvaluatedJavascript.takeIf { it != "" }?.let { return it }
        Thread.sleep(25)
    }
    throw AssertionError("the app evaluated no script")
}
