/*
 * Sets up Firebase and manages what is stored for push: whether an FCM token exists yet, and the
 * player id used to register that token and set tags. The constructor starts the default Firebase
 * app if it is missing and subscribes to TokenEvent on RxBus. That event clears isWaitingForToken
 * and wakes the current tokenListener. fetchOSId and setTags read their ids from shared
 * preferences and pass the results of PushHTTPClient to the completion callback. The top-level
 * Context.sendNotification builds a notification whose tap launches the app with the id and URL
 * extras that PushJavascript.handleIntent reads back.
 */
package fr.velvovan.ivet_push

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import fr.velvovan.ivet_core.utils.RxBus

class PushManager(context: Context, firebaseId: String) {

    val context: Context
    var tokenListener: FirebaseTokenListener? = null
    /**
     * This is true only when no token was stored at construction. It turns false once a TokenEvent
     * is received.
     */
    var isWaitingForToken = false

    init {
        // The manager keeps the application context, not the activity it was given.
        this.context = context.applicationContext
        val token = context.sharedPreferences[FCM_PUSH_TOKEN, ""]
        if (token.isEmpty()) { isWaitingForToken = true }
        val options = FirebaseOptions.Builder().setApplicationId(firebaseId).build()
        // Only initialize Firebase if no default app exists yet
        var needsInit = true
        // FirebaseApp.initializeApp throws if a default app already exists, so existing apps are
        // checked by name first.
        FirebaseApp.getApps(this.context).forEach { if (it.name == FirebaseApp.DEFAULT_APP_NAME) { needsInit = false } }
        if (needsInit) { FirebaseApp.initializeApp(this.context, options) }
        // Only the listener set most recently is notified, because fetchId overwrites
        // tokenListener.
        RxBus.listen(TokenEvent::class.java).subscribe {
            isWaitingForToken = false
            tokenListener?.gotToken()
        }
    }

    interface FirebaseTokenListener {
        fun gotToken()
    }

    /**
     * With no stored player id, the token is sent to get a new id. Otherwise the token is updated
     * and the stored id is passed on together with any error. For example, with stored id "abc"
     * and a failed update, completion gets ("abc", error), and fetchId calls gotId because osId is
     * non-null.
     */
    fun fetchOSId(completion: (osId: String?, error: Exception?) -> Unit) {
        val fcmToken = context.sharedPreferences[FCM_PUSH_TOKEN, ""]
        // Callers must have a stored token. fetchId waits while isWaitingForToken so that this
        // path is reached only after a token arrives.
        if (fcmToken.isEmpty()) { throw Exception("Can't fetch OneSignal ID if we don't already have a fcm token.") }
        val playerId = context.sharedPreferences[OS_PLAYER_ID, ""]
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
                completion(playerId, it)
            }
        }
    }

    fun setTags(tags: Array<String>, completion: (error: Exception?) -> Unit) {
        val id = context.sharedPreferences[OS_PLAYER_ID, ""]
        // With no stored player id, the error is reported at once and no request is made.
        if (id.isEmpty()) {
            completion(Exception("Can't set tags with no token"))
        } else {
            PushHTTPClient(context).setTags(id, tags) {
                completion(it)
            }
        }
    }

}

@SuppressLint("UnspecifiedImmutableFlag")
fun Context.sendNotification(push: Push) {
    // If the package has no launch intent, the safe calls skip every flag and extra.
    val intent = applicationContext.packageManager.getLaunchIntentForPackage(this.packageName)
    intent?.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
    intent?.putExtra(NOTIF_ID_INTENT, push.identifier)
    // The URL extra is added only when the push has a URL, so handleIntent returns null for pushes
    // without one.
    if (push.url != null) {
        intent?.putExtra(NOTIF_URL_INTENT, push.url)
    }
    // Request code 0 is shared by every notification from this file and PushMessage; FLAG_ONE_SHOT
    // lets the intent fire only once, FLAG_UPDATE_CURRENT gives it this push's extras.
    val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
    // The small icon is taken from the application's own icon in its package info.
    val app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    val channelId = getString(R.string.default_notification_channel_id)
    val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(app.icon)
            .setContentTitle(push.title)
            .setContentText(push.messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Since android Oreo notification channel is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(channel)
    }
    // The fixed id 0 is also used by PushMessage, so each new notification replaces the one shown
    // before.
    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
}
