/*
 * Wires one JavascriptManager to the layout's WebView and starts it with the launch intent. The
 * activity then forwards new intents, activity results, rotation and destruction to that same
 * manager. The manager calls back pageFinished to hide the loading view. The connectivity receiver
 * is registered in onCreate and unregistered in onDestroy, so the two must stay paired.
 */
package fr.velvovan.ivet

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import fr.velvovan.ivet_core.receiver.NetworkChangeReceiver
import fr.velvovan.ivet_core.services.Config
import fr.velvovan.ivet_core.services.JavascriptManager
import fr.velvovan.ivet_core.services.JavascriptManager.AppEvent
import fr.velvovan.ivet_push.PushJavascript
import fr.velvovan.ivet_scanner.ScannerJavascript

/**
 * The app's start: builds the configuration, the plugins and the JavascriptManager around the WebView.
 */
class MainActivity : Activity(), JavascriptManager.PageFinishedListener {

    /**
     * Set in onCreate and read by every other override and by the tests, so nothing may touch it
     * before onCreate runs.
     */
    lateinit var manager: JavascriptManager
    /**
     * A single instance, so unregisterReceiver in onDestroy gets the same object that onCreate
     * registered.
     */
    private val networkChangeReceiver = NetworkChangeReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val config = Config(getString(R.string.home_url), resources.getStringArray(R.array.allowed_internal_urls).toList())
        // These keys are the names the tests look up in manager.plugins and find as page
        // interfaces.
        val plugins = mapOf(
            "Push" to PushJavascript(getString(R.string.onesignal_app_id), getString(R.string.google_project_number)),
            "Scanner" to ScannerJavascript()
        )
        // The activity is passed twice; it also implements PageFinishedListener, which is how the
        // manager reaches pageFinished.
        manager = JavascriptManager(config, this, plugins, this)
        // The WebView must be set before startApplication, which loads the home URL into it in the
        // tests.
        manager.webView = findViewById(R.id.webView)
        manager.startApplication(intent)

        registerReceiver(networkChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A tapped notification arrives here; the tests show the page reloading at the URL that
        // the intent carries.
        manager.startApplication(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The manager's file-chooser and photo requests come back here.
        manager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        manager.logEvent(AppEvent.DidRotate)
    }

    override fun onDestroy() {
        unregisterReceiver(networkChangeReceiver)
        // Logged before super.onDestroy, while the manager and its WebView still exist, so the
        // page still gets app_did_terminate.
        manager.logEvent(AppEvent.DidTerminate)
        super.onDestroy()
    }

    override fun pageFinished() {
        findViewById<View>(R.id.loading)!!.visibility = View.GONE
    }
}
