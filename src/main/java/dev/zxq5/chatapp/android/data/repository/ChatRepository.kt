package dev.zxq5.chatapp.android.data.repository

import android.util.Log
import dev.zxq5.chatapp.android.api.ChatClient
import dev.zxq5.chatapp.android.api.model.Message
import dev.zxq5.chatapp.android.core.STREAM_RETRY_DELAY_MS
import dev.zxq5.chatapp.android.core.data.TokenStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.retryWhen

class ChatRepository(private val tokenStore: TokenStore) {

    private var _chatClient: ChatClient? = null
    private var _lastToken: String? = null
    private var _lastActiveChannel: Int? = null

    /**
     * Returns a ChatClient built from the current token.
     * Rebuilds the client if the token has changed.
     */
    private fun getChatClient(): ChatClient? {
        val token = tokenStore.get() ?: return null
        // The client is rebuilt when the stored token changes, such as when a verified TOTP
        // replaces the pending token.
        if (_chatClient == null || token != _lastToken) {
            _chatClient = ChatClient(token)
            _lastToken = token
        }
        return _chatClient
    }

    /**
     * Force a new ChatClient instance on next use.
     */
    fun resetClient() {
        _chatClient = null
        _lastToken = null
    }

    val lastActiveChannel: Int? get() = _lastActiveChannel

    suspend fun sendMessage(channelId: Int, text: String) {
        // Without a user id the message is dropped and nothing is reported.
        val myId = tokenStore.getUserId() ?: return
        getChatClient()?.sendMessage(channelId, myId, text)
    }

    fun messageStream(channelId: Int): Flow<Message> {
        // The channel is recorded even when no token exists and an empty flow comes back.
        _lastActiveChannel = channelId
        val stream = getChatClient()?.messageStream(channelId) ?: return emptyFlow()
        // A failed stream, such as on a network drop, is opened again after a pause, for the chat
        // screen and the background service alike.
        return stream.retryWhen { e, _ ->
            Log.e("Chat", "Stream error", e)
            delay(STREAM_RETRY_DELAY_MS)
            true
        }
    }

    val userId: Int? get() = tokenStore.getUserId()
}
