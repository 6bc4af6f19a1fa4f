/*
 * Turns incoming push data messages into system notifications that open MainActivity, and stores
 * refreshed push tokens. onMessageReceived reads link, title and content from the data map and
 * hands them to showNotification. showNotification registers the channel and builds a launcher
 * intent that carries the link as the "url" extra. It wraps that intent in a PendingIntent and
 * posts the notification under an id from a counter kept in the companion object. onNewToken drops
 * empty tokens and passes the rest to PushTokenStore.
 */
package net.dordador.android.me.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import net.dordador.android.me.MainActivity
import net.dordador.android.me.R

import logging.logRemoteMessage
import logging.logd

class CustomFirebaseMessaginService : FirebaseMessagingService() {

    companion object {
        /**
         * Incremented before each notify, so the first notification posted in a process gets id 1.
         */
        private var notificationId: Int = 0
    }

    private lateinit var notificationManager: NotificationManager

    private fun showNotification(link: String?, title: String, content: String) {
        // The manager is looked up once per service instance and reused on later messages.
        if (!this::notificationManager.isInitialized) {
            notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        val channelId = getString(R.string.default_notification_channel_id)
        val channel =
            NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_HIGH)

        channel.apply {
            setShowBadge(false)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }

        // This runs on every message, but registering a channel id that already exists does not
        // add a second channel.
        notificationManager.createNotificationChannel(channel)

        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            // NEW_TASK is needed because the service is not an activity, and CLEAR_TOP brings an
            // existing MainActivity to the front instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("url", if (link.isNullOrEmpty()) "" else link)
        }

        val icon = BitmapFactory.decodeResource(resources, R.drawable.logo_w)

        val pendingIntent =
            PendingIntent.getActivity(
                this,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.logo_w)
            .setContentTitle(title)
            .setContentText(content)
            .setColor(ContextCompat.getColor(applicationContext, R.color.notification))
            .setLargeIcon(icon)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        // Each message gets a new id, so notifications stack instead of replacing one another. The
        // counter is shared by the service instances and restarts at 0 with the process.
        notificationId += 1
        notificationManager.notify(notificationId, builder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        logRemoteMessage(remoteMessage)

        var link = remoteMessage.data["link"]
        var title = remoteMessage.data["title"]
        var content = remoteMessage.data["content"]
        var count = remoteMessage.data["count"]

        // The data map returns nullable values, and turning missing or empty ones into "" lets
        // title and content reach showNotification as non-null strings.
        link = if (link.isNullOrEmpty()) "" else link
        content = if (content.isNullOrEmpty()) "" else content
        title = if (title.isNullOrEmpty()) "" else title

        try {
            count?.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        showNotification(link, title, content)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Empty tokens are neither logged nor stored.
        if (token.isEmpty()) {
            return
        }
        logd(token)
        PushTokenStore.savePushToken(applicationContext, token)
    }
}
