/*
 * Receives Firebase Cloud Messaging callbacks. onNewToken saves the FCM token and publishes a
 * TokenEvent. PushManager's subscription to that event ends its wait and lets a pending fetchId
 * continue. onMessageReceived shows a notification only for messages that carry a notification
 * body. That notification has the fixed title "iVet" and a tap intent that opens the app.
 */
package fr.velvovan.ivet_push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fr.velvovan.ivet_core.utils.RxBus

class PushMessage: FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d("PushToken", "got token")
        //Store Token In Shared Preferences
        // The token is stored before publishing because a listener re-enters fetchId, which reads
        // it from preferences and throws if it is absent.
        sharedPreferences.put(FCM_PUSH_TOKEN, token)

        RxBus.publish(TokenEvent(token))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Data-only messages and notifications without a body show nothing.
        if (message.notification != null) {
            val messageBody = message.notification?.body
            if (messageBody != null) {
                Log.d(TAG, "Message Notification Body: $messageBody")
                sendNotification(messageBody)
            }
        }
    }

    /**
     * The launch intent here carries no NOTIF_ID_INTENT or URL extra. A tap therefore makes
     * handleIntent return null without marking any click.
     */
    private fun sendNotification(messageBody: String) {
        val intent = applicationContext.packageManager.getLaunchIntentForPackage(this.packageName)
        intent?.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle("iVet")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Id 0 matches Context.sendNotification, so either path replaces the notification shown
        // last.
        notificationManager.notify(0, notificationBuilder.build())
    }

}
