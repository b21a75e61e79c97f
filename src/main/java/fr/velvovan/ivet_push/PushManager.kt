package fr.velvovan.ivet_push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import fr.velvovan.ivet_core.utils.RxBus

class PushManager(context: Context, firebaseId: String) {

    val context: Context
    var tokenListener: FirebaseTokenListener? = null
    var isWaitingForToken = false

    init {
        // Holds the application context so the manager never keeps an Activity alive.
        this.context = context.applicationContext
        val token = context.sharedPreferences[FCM_PUSH_TOKEN, ""]
        // An empty stored token means FCM has not delivered one yet.
        if (token.isEmpty()) { isWaitingForToken = true }
        val options = FirebaseOptions.Builder().setApplicationId(firebaseId).build()
        // Only initialize Firebase if no default app exists yet
        var needsInit = true
        // initializeApp fails if the default app already exists, which happens when a PushManager
        // is rebuilt for a new activity.
        FirebaseApp.getApps(this.context).forEach { if (it.name == FirebaseApp.DEFAULT_APP_NAME) { needsInit = false } }
        if (needsInit) { FirebaseApp.initializeApp(this.context, options) }
        // Each TokenEvent notifies whichever listener is set at that moment.
        RxBus.listen(TokenEvent::class.java).subscribe {
            isWaitingForToken = false
            tokenListener?.gotToken()
        }
    }

    interface FirebaseTokenListener {
        fun gotToken()
    }

    fun fetchOSId(completion: (osId: String?, error: Exception?) -> Unit) {
        val fcmToken = context.sharedPreferences[FCM_PUSH_TOKEN, ""]
        // Throws synchronously instead of going through completion.
        if (fcmToken.isEmpty()) { throw Exception("Can't fetch OneSignal ID if we don't already have a fcm token.") }
        val playerId = context.sharedPreferences[OS_PLAYER_ID, ""]
        // With no stored player id the token is registered; otherwise the existing player is
        // updated.
        if (playerId.isEmpty()) {
            PushHTTPClient(context).sendToken(fcmToken) { osId, error ->
                if (osId != null) {
                    completion(osId, null)
                } else {
                    completion(null, error)
                }
            }
        } else {
            PushHTTPClient(context).updateToken(fcmToken, playerId) {
                // The stored id is passed even with an error, so callers checking the id first
                // never see the error.
                completion(playerId, it)
            }
        }
    }

    fun setTags(tags: Array<String>, completion: (error: Exception?) -> Unit) {
        val id = context.sharedPreferences[OS_PLAYER_ID, ""]
        if (id.isEmpty()) {
            // Tags need a registered player id; this completion runs synchronously.
            completion(Exception("Can't set tags with no token"))
        } else {
            PushHTTPClient(context).setTags(id, tags) {
                completion(it)
            }
        }
    }

}
