/*
 * Connects a web page to push registration. Page scripts call fetchId and setTags, which hand the
 * work to PushManager and answer by running pushAPI callbacks through manager. The block given to
 * observing for manager copies the manager's hosting activity into context. The block for context
 * builds a PushManager for that activity and writes both ids into the "default" preferences.
 * handleIntent reads the extras that Context.sendNotification puts on its launch intent, reports
 * the click and returns the push URL.
 */
package fr.velvovan.ivet_push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import fr.velvovan.ivet_core.services.JavascriptManager
import fr.velvovan.ivet_core.services.JavascriptPlugin
import fr.velvovan.ivet_core.utils.observing
import org.json.JSONArray
import org.json.JSONObject

const val OS_APP_ID = "one_signal_api_key"

const val GOOGLE_APP_ID = "google_api_key"

const val OS_PLAYER_ID = "OS_PLAYER_ID"

const val FCM_PUSH_TOKEN = "FCM_PUSH_TOKEN"

const val NOTIF_ID_INTENT = "NOTIF_ID_INTENT"

const val NOTIF_URL_INTENT = "NOTIF_URL_INTENT"

class PushJavascript(
        val oneSignalAppId: String,
        val googleProjectNumber: String): JavascriptPlugin {

    override var manager: JavascriptManager? by observing(null) { context = manager?.hostingActivity }
    var pushManager: PushManager? = null

    /**
     * PushManager is built before the ids are written. With a null context both steps do nothing
     * because every call is a safe call.
     */
    var context by observing<Activity?>(null) {
        instantiateFirebase()
        setupPrefs()
    }

    fun instantiateFirebase() {
        context?.let {
            pushManager = PushManager(it, googleProjectNumber)
        }
    }

    fun setupPrefs() {
        val editor = context?.getSharedPreferences("default", Context.MODE_PRIVATE)?.edit()
        editor?.putString(OS_APP_ID, oneSignalAppId)
        editor?.putString(GOOGLE_APP_ID, googleProjectNumber)
        editor?.apply()
    }

    /**
     * A URL comes back only when the context is set and the intent carries both extras. An intent
     * with only an id is marked as clicked and returns null. An id extra whose value is null
     * returns null before any click is sent.
     */
    override fun handleIntent(intent: Intent): String? {
        if (intent.hasExtra(NOTIF_ID_INTENT)) {
            context?.let { activity ->
                val identifier = intent.getStringExtra(NOTIF_ID_INTENT) ?: return null
                PushHTTPClient(activity).markAsClicked(identifier)
                if (intent.hasExtra(NOTIF_URL_INTENT)) {
                    return intent.getStringExtra(NOTIF_URL_INTENT)
                }
            }
        }
        return null
    }

    @JavascriptInterface
    fun fetchId() {
        // While no token is stored, this only sets a listener that calls fetchId again when a
        // token arrives. Each call replaces any listener set earlier. If pushManager is null, the
        // page gets no callback at all.
        pushManager?.let { pushManager ->
            if (pushManager.isWaitingForToken) {
                // Retry once the FCM token has been received
                pushManager.tokenListener = object : PushManager.FirebaseTokenListener {
                    override fun gotToken() {
                        fetchId()
                    }
                }
            } else {
                pushManager.fetchOSId { osId, error ->
                    if (osId != null) {
                        // JSONObject.quote makes the id a quoted JavaScript string with escapes,
                        // so quotes in the id cannot break out of the call.
                        this.manager?.executeJavascript("pushAPI.gotId(" + JSONObject.quote(osId) + ")")
                    } else if (error != null) {
                        Log.e("PushManager", "Error while fetching id from OS : ${error.message}")
                        // A null message becomes the text "null" through toString.
                        this.manager?.executeJavascript("pushAPI.registerError(${JSONObject.quote(error.message.toString())})")
                    }
                }
            }
        }
    }

    @JavascriptInterface
    fun setTags(tags: String) {
        // Input such as ["a","b"] becomes the array a, b. Text that is not a JSON array throws
        // here, before PushManager is called.
        val jsonTable = JSONArray(tags)
        val refinedArray = ArrayList<String>()
        var i = 0
        while (i < jsonTable.length()) {
            refinedArray.add(jsonTable.getString(i))
            i++
        }
        pushManager?.setTags(refinedArray.toTypedArray()) { error ->
            if (error != null) {
                manager?.executeJavascript("pushAPI.tagsError(${JSONObject.quote(error.message.toString())})")
            } else {
                manager?.executeJavascript("pushAPI.okTags()")
            }
        }
    }

}
