package fr.velvovan.ivet

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: starts the app under Robolectric and prints what it did.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launch().get()
        println("URL loaded: ${activity.web.lastLoadedUrl}")
        println("interfaces: ${listOf("Log", "Core", "Push", "Scanner").filter { activity.web.getJavascriptInterface(it) != null }}")
        // The engine's part: the page finishes loading and answers each script (it has no TransnetMobile)
        activity.web.webViewClient.onPageFinished(activity.webView, activity.web.lastLoadedUrl)
        repeat(4) { println("script evaluated: ${activity.page()?.lineSequence()?.first()?.take(80)}") }
    }
}
