/*
 * onCreate runs the whole setup in order: the token store first, then the auth, chat and settings
 * repositories, which all receive that same store, then the notification channels. AppState is a
 * process-wide flag kept apart from that graph.
 */
package dev.zxq5.chatapp.android

import android.app.Application

import dev.zxq5.chatapp.android.core.data.TokenStore
import dev.zxq5.chatapp.android.core.service.NotificationService
import dev.zxq5.chatapp.android.data.repository.AuthRepository
import dev.zxq5.chatapp.android.data.repository.ChatRepository
import dev.zxq5.chatapp.android.data.repository.SettingsRepository

/**
 * Named in the manifest; holds the one TokenStore and the repositories built on it, so the
 * activity and the stream service share them.
 */
class ChatApplication : Application() {
    lateinit var tokenStore: TokenStore
    lateinit var authRepository: AuthRepository
    lateinit var chatRepository: ChatRepository
    lateinit var settingsRepository: SettingsRepository

    override fun onCreate() {
        super.onCreate()
        // Created first because each repository below takes it. Reading any of these lateinit
        // fields before onCreate has run throws.
        tokenStore = TokenStore(this)
        authRepository = AuthRepository(tokenStore)
        chatRepository = ChatRepository(tokenStore)
        settingsRepository = SettingsRepository(tokenStore)
        NotificationService(this).createChannels()
    }

    /** Set by MainActivity's onResume and onPause; read by the stream service on its own thread. */
    object AppState {
        /**
         * Volatile so that a write on the main thread is seen by the service's thread without any
         * locking.
         */
        @Volatile
        var inForeground = false

        fun isInForeground(): Boolean = inForeground
    }
}
