package dev.zxq5.chatapp.android.feature.chat

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.zxq5.chatapp.android.api.model.Message
import dev.zxq5.chatapp.android.core.service.MessageStreamService
import dev.zxq5.chatapp.android.data.repository.ChatRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the chat screen.
 *
 * Manages:
 *   - Messages list for the current channel.
 *   - Current navigation screen.
 *   - Current channel ID.
 *   - Current user ID (taken from the repository).
 *   - Message stream collection.
 */
class ChatViewModel(
    private val chatRepository: ChatRepository,
) : ViewModel() {
    // Messages list
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages

    // Current navigation screen
    private val _currentScreen = MutableStateFlow(Screen.CHAT)
    val currentScreen: StateFlow<Screen> = _currentScreen

    // Current channel ID
    private val _channelId = MutableStateFlow<Int?>(null)
    val channelId: StateFlow<Int?> = _channelId

    // Current user ID
    private val _currentUserId = MutableStateFlow(chatRepository.userId)
    val currentUserId: StateFlow<Int?> = _currentUserId

    // Stream collection job (cancelable when changing channels)
    private var streamJob: Job? = null

    init {
        // Restart the message stream whenever the channel changes.
        observeChannel()
    }

    private fun observeChannel() {
        viewModelScope.launch {
            // StateFlow skips values equal to the current one, so setting the same channel again
            // does not restart the stream.
            _channelId.collect { id ->
                streamJob?.cancel()
                // Cleared before the new stream starts so the new channel begins from an empty
                // list.
                _messages.value = emptyList()
                if (id != null) {
                    streamJob =
                        launch {
                            chatRepository.messageStream(id)
                                .collect { msg ->
                                    _messages.update { it + msg }
                                }
                        }
                }
            }
        }
    }

    fun navigateTo(screen: Screen) {
        _currentScreen.value = screen
    }

    /**
     * Switch to a new channel.
     * Cancels the current stream and starts collecting from the new channel.
     */
    fun switchChannel(id: Int?) {
        _channelId.value = id
        // Notify background service of channel change, if it is running.
        MessageStreamService.instance?.activeChannelId = id
        if (id != null) {
            // User ID is refreshed only when a channel is selected; switching to null keeps the
            // old value.
            _currentUserId.value = chatRepository.userId
        }
    }

    fun sendMessage(text: String) {
        // With no channel selected the text is dropped without any error.
        val id = _channelId.value ?: return
        viewModelScope.launch {
            try {
                chatRepository.sendMessage(id, text)
            } catch (e: Throwable) {
                Log.e("Chat", "Send message error", e)
            }
        }
    }

    fun clearChat() {
        _messages.value = emptyList()
        // If a channel was set, the collector also reacts to this null by cancelling the stream
        // and clearing messages.
        _channelId.value = null
        _currentUserId.value = null
        streamJob?.cancel()
        chatRepository.resetClient()
        // Clear active channel in background service
        MessageStreamService.instance?.activeChannelId = null
    }
}
