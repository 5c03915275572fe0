/*
 * Builds and posts the app's notifications through the system NotificationManager. createChannels
 * registers a high-importance vibrating message channel and a low-importance "service" channel,
 * which the notifications below post to. The ongoing foreground notification uses "service".
 * Message notifications use CHANNEL_ID and are keyed by the hash of the conversation id, so each
 * conversation shows one notification. dismissNotification cancels by that same hash. Tapping a
 * message notification opens MainActivity with the channel id.
 */
package dev.zxq5.chatapp.android.core.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import dev.zxq5.chatapp.android.MainActivity
import dev.zxq5.chatapp.android.R

class NotificationService(
    private val context: Context
) {
    companion object {
        /**
         * Passed to startForeground by MessageStreamService to identify the ongoing notification.
         */
        const val FOREGROUND_NOTIFICATION_ID = 1
        const val CHANNEL_ID = "messages"
    }

    private val manager = context.getSystemService(NotificationManager::class.java)

    fun createChannels() {
        val messageChannel = NotificationChannel(
            CHANNEL_ID,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
        }
        val serviceChannel = NotificationChannel(
            "service",
            "Background connection",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(messageChannel)
        manager.createNotificationChannel(serviceChannel)
    }

    fun buildForegroundNotification(): Notification {
        return NotificationCompat.Builder(context, "service")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("chatapp")
            .setContentText("Connected")
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    fun showMessageNotification(
        conversationId: String,
        senderName: String,
        messagePreview: String,
        notificationId: Int = conversationId.hashCode()
    ) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // If MainActivity is already on top, it receives the intent as a new intent instead of
            // being started again.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // conversationId must be a decimal integer string, or toInt throws
            // NumberFormatException.
            putExtra("channel_id", conversationId.toInt())
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(senderName)
            .setContentText(messagePreview)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        manager.notify(notificationId, notification)
    }

    fun dismissNotification(conversationId: String) {
        manager.cancel(conversationId.hashCode())
    }

    fun dismissAll() {
        // Cancels the app's shown notifications, not only the message ones.
        manager.cancelAll()
    }
}
