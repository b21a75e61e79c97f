@file:JvmName("PushManagerKt")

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

@SuppressLint("UnspecifiedImmutableFlag")
fun Context.sendNotification(push: Push) {
    val intent = applicationContext.packageManager.getLaunchIntentForPackage(this.packageName)
    intent?.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
    // handleIntent reads these extras back when the notification is tapped.
    intent?.putExtra(NOTIF_ID_INTENT, push.identifier)
    if (push.url != null) {
        intent?.putExtra(NOTIF_URL_INTENT, push.url)
    }
    // Request code 0 is shared by every notification from this file and PushMessage; FLAG_ONE_SHOT
    // lets the intent fire only once, FLAG_UPDATE_CURRENT gives it this push's extras.
    val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
    // The app's own icon is used as the small icon.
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
        // Creating an existing channel again only updates its name; its importance stays as first
        // set.
        notificationManager.createNotificationChannel(channel)
    }
    // The fixed ID 0 makes each notification replace the previous one, including those from
    // PushMessage.
    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
}
