/*
 * Renders one lazy-list row: the message at the given index and the current user ID from Compose
 * state are passed to MessageBubble.
 */
package dev.zxq5.chatapp.android.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

import dev.zxq5.chatapp.android.api.model.Message

/** Item content lambda that delegates to [MessageBubble] */
class MessageItemContent(
    private val items: List<Message>,
    private val currentUserId: State<Int?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Reading the State here makes this row recompose whenever the user ID changes.
        val uid by currentUserId
        MessageBubble(item, uid)
    }
}
