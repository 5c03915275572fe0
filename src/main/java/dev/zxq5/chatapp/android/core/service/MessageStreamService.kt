/*
 * Runs a foreground service that collects messages for one chat channel from the repository and
 * posts a notification for each message that arrives while the app is not in the foreground.
 * onCreate publishes the service through the companion's instance and obtains the notification
 * helper and repository, and onStartCommand promotes the service to the foreground before starting
 * the stream. Assigning activeChannelId restarts the stream for the new channel. At most one
 * collecting job is kept in currentStreamJob, and it runs in a scope that onDestroy cancels.
 */
package dev.zxq5.chatapp.android.core.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import dev.zxq5.chatapp.android.ChatApplication
import dev.zxq5.chatapp.android.data.repository.ChatRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MessageStreamService : Service() {
    companion object {
        fun start(context: Context) {
            // startForegroundService requires the started service to call startForeground soon,
            // which onStartCommand does before anything else.
            context.startForegroundService(Intent(context, MessageStreamService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MessageStreamService::class.java))
        }

        /**
         * Holds the running service, so it is null before onCreate and after onDestroy. Callers
         * use it to reach activeChannelId.
         */
        var instance: MessageStreamService? = null
    }

    var activeChannelId: Int? = null
        set(value) {
            field = value
            Log.d("Service", "activeChannelId set to $value")
            if (value != null) {
                // Setting null keeps the current stream running.
                observeMessages()
            }
        }

    private lateinit var notificationService: NotificationService
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var chatRepository: ChatRepository
    private var currentStreamJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        notificationService = NotificationService(this)
        chatRepository = (application as ChatApplication).chatRepository
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(
            NotificationService.FOREGROUND_NOTIFICATION_ID,
            notificationService.buildForegroundNotification()
        )
        observeMessages()
        // After the system kills and restarts a sticky service, activeChannelId starts as null, so
        // observeMessages resumes from the repository's last active channel.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        // Cancelling the scope ends the collecting job, so no notifications are posted after the
        // service is destroyed.
        serviceScope.cancel()
    }

    private fun observeMessages() {
        // The old stream stops first, so only the new channel notifies and a repeated start
        // replaces the running stream instead of adding a second one.
        currentStreamJob?.cancel()
        // Without an explicitly selected channel, fall back to the last one used.
        val channelId = activeChannelId ?: chatRepository.lastActiveChannel
        Log.d("Service", "observeMessages called, channelId=$channelId")
        if (channelId == null) {
            Log.d("Service", "No channel to observe, waiting for switchChannel")
            return
        }
        Log.d("Service", "Starting stream for channel $channelId")
        // The repository's stream opens itself again after an error.
        currentStreamJob = serviceScope.launch {
            chatRepository.messageStream(channelId)
                .collect { message ->
                    if (!ChatApplication.AppState.isInForeground()) {
                        notificationService.showMessageNotification(
                            conversationId = channelId.toString(),
                            senderName = message.display_name,
                            messagePreview = message.text.take(80)
                        )
                    }
                }
        }
    }
}
