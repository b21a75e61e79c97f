package fr.velvovan.ivet_core.services

import android.content.Intent

interface JavascriptPlugin {
    var manager: JavascriptManager?

    /**
     * Returns the URL to start on for this intent, or null when the plugin does not handle it.
     */
    fun handleIntent(intent: Intent): String?
}
