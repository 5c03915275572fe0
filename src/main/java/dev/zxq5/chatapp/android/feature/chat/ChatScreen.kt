/*
 * Shows one chat channel at a time: a top bar naming the current channel, a digits-only field to
 * open another, the live message list and a send row. All state comes from ChatViewModel's flows,
 * and each action calls straight back into it; only the two text fields are kept locally. New
 * messages scroll the list to the bottom, and MessageBubble lays each one out by whether it is the
 * signed-in user's.
 */
package dev.zxq5.chatapp.android.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import dev.zxq5.chatapp.android.api.model.Message

/** The channel chooser, the channel's live messages and the send field. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(viewModel: ChatViewModel, onOpenSettings: () -> Unit, onLogout: () -> Unit) {
    val messages by viewModel.messages.collectAsState()
    val channelId by viewModel.channelId.collectAsState()
    // Not unwrapped with by, because the State object itself is what MessageItemContent receives.
    val currentUserId = viewModel.currentUserId.collectAsState()
    var channelInput by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Keyed on the count, so it reruns only when that number changes. The empty check avoids
    // scrolling to lastIndex, which is -1 for an empty list.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(channelId?.let { "channel $it" } ?: "no channel") },
                actions = {
                    IconButton(onOpenSettings) { Icon(Icons.Filled.Settings, "settings") }
                    IconButton(onLogout) { Icon(Icons.AutoMirrored.Filled.ExitToApp, "logout") }
                },
            )
        },
    ) { p ->
        Column(Modifier.padding(p).fillMaxSize().padding(horizontal = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Non-digits are removed as they are typed. For example, pasting "1a2" leaves
                // "12".
                OutlinedTextField(channelInput, { channelInput = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text("channel number") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                // toIntOrNull gives null for a number too large for Int, such as "99999999999", so
                // switchChannel can receive null even though the field is never empty here.
                Button({ viewModel.switchChannel(channelInput.toIntOrNull()) }, enabled = channelInput.isNotEmpty()) { Text("open") }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState) {
                // Called, not handed on: the Compose compiler gives the class no bridge for the
                // composable lambda type that items() invokes.
                val itemContent = MessageItemContent(messages, currentUserId)
                // Keys must be unique within a LazyColumn, so this relies on one user never having
                // two messages with the same timestamp. For example, user 4 at 1700 gives the key
                // "4:1700".
                items(
                    messages.size,
                    key = ItemKeyLambda({ "${it.user_id}:${it.timestamp}" }, messages),
                    contentType = ItemContentTypeLambda(DefaultNullLambda, messages),
                    itemContent = { itemContent(this, it) },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("message") })
                // The field is cleared as soon as sendMessage is called, without waiting for the
                // send to finish.
                IconButton({ viewModel.sendMessage(text); text = "" }, enabled = text.isNotBlank()) { Icon(Icons.AutoMirrored.Filled.Send, "send") }
            }
        }
    }
}

/** One message under its sender's display name; the user's own messages sit on the right. */
@Composable
fun MessageBubble(message: Message, uid: Int?) {
    // Whether a message is the user's own is an equality test on user_id. Every message that uid
    // does not match is drawn as another user's, on the left.
    val own = message.user_id == uid
    val colors = MaterialTheme.colorScheme
    // Each bubble column takes the full width, so End alignment can push own messages to the right
    // edge.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
        Text(message.display_name, style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
        Text(
            message.text,
            Modifier.clip(RoundedCornerShape(12.dp)).background(if (own) colors.primary else colors.surfaceVariant).padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (own) colors.onPrimary else colors.onSurfaceVariant,
        )
    }
}
