/*
 * Checks the chat screen and the background MessageStreamService against the server, with a second
 * user who sends through the app's own ChatClient. Tests mix compose waits, which follow UI
 * updates, with real sleeps that leave streams time to connect before a message is sent.
 */
package dev.zxq5.chatapp.android

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import dev.zxq5.chatapp.android.api.ChatClient
import dev.zxq5.chatapp.android.api.model.Message
import dev.zxq5.chatapp.android.core.STREAM_RETRY_DELAY_MS
import dev.zxq5.chatapp.android.core.data.getUserIdFromToken
import dev.zxq5.chatapp.android.core.service.MessageStreamService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Another signed-in user, talking through the app's own ChatClient. */
    private class Other(val name: String = newName()) {
        // Each Other signs up a fresh user and keeps its token. send takes the user id from that
        // token and blocks until the post returns.
        val token = signup(name)
        val client = ChatClient(token)
        fun send(channel: Int, text: String) = runBlocking { client.sendMessage(channel, getUserIdFromToken(token)!!, text) }
    }

    /**
     * The also block runs while the argument is evaluated, so a new user's token is saved before
     * launch opens the activity signed in.
     */
    private fun signedIn(intent: Intent = Intent(app, MainActivity::class.java)) = launch(intent.also { app.tokenStore.save(signup(newName())) })

    /**
     * Returns a Boolean, so the absence of several texts can be checked in one assertion.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun messagesArriveLiveFromEveryUserAndOwnAreToldApart() {
        val other = Other()
        val seenByOther = Collections.synchronizedList(mutableListOf<Message>())
        // The other user's stream runs on its own IO coroutine for the whole test. It collects
        // into a synchronized list because the list is written off the test thread.
        CoroutineScope(Dispatchers.IO).launch { other.client.messageStream(3).collect { seenByOther += it } }
        signedIn()
        compose.openChannel(3)
        Thread.sleep(500)
        compose.sendMessage("hello from me")
        compose.waitForText("hello from me")
        other.send(3, "hello from ${other.name}")
        compose.waitForText("hello from ${other.name}")
        compose.onNodeWithText(other.name).assertExists()

        val mine = compose.onNodeWithText("hello from me").fetchSemanticsNode().boundsInRoot
        val theirs = compose.onNodeWithText("hello from ${other.name}").fetchSemanticsNode().boundsInRoot
        assertTrue("in order", mine.top < theirs.top)
        // Own bubbles are end-aligned and the other user's are start-aligned, so both edges of the
        // own message sit further right.
        assertTrue("own messages on the other side", mine.right > theirs.right && mine.left > theirs.left)
        // Seeing the app's message on the other user's stream confirms that the send reached the
        // server.
        compose.waitUntil(10_000) { seenByOther.any { it.text == "hello from me" } }
    }

    @Test fun switchingChannelStartsEmptyAndSendingWithoutChannelDoesNothing() {
        signedIn()
        compose.sendMessage("before any channel")
        compose.openChannel(11)
        compose.sendMessage("in eleven")
        compose.waitForText("in eleven")
        compose.openChannel(12)
        compose.sendMessage("in twelve")
        compose.waitForText("in twelve")
        // Neither the message sent with no channel open nor channel eleven's message may appear in
        // channel twelve.
        assertTrue(!shown("in eleven") && !shown("before any channel"))
    }

    @Test fun launchIntentChannelIdOpensThatChannel() {
        signedIn(Intent(app, MainActivity::class.java).putExtra("channel_id", 42))
        compose.waitForText("channel 42")
    }

    @Test fun inTheBackgroundAMessageOnTheActiveChannelPostsANotification() {
        val other = Other()
        val scenario = signedIn()
        compose.waitForText("no channel")
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("messages"))
        assertNotNull(manager.getNotificationChannel("service"))
        val service = Robolectric.buildService(MessageStreamService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // After startCommand the service runs in the foreground, with a notification on the
        // service channel.
        assertEquals("service", shadowOf(service.get()).lastForegroundNotification.channelId)
        // Only notifications on the messages channel count as message alerts; the service's own
        // notification is ignored.
        fun posted() = shadowOf(manager).allNotifications.filter { it.channelId == "messages" }

        compose.openChannel(5)
        Thread.sleep(500)
        other.send(5, "while in front")
        compose.waitForText("while in front")
        // Both streams fail; the chat screen's pause runs on the main looper's clock, the
        // service's in real time.
        dropConnections()
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STREAM_RETRY_DELAY_MS))
        Thread.sleep(STREAM_RETRY_DELAY_MS)
        other.send(5, "after a drop")
        compose.waitForText("after a drop")
        Thread.sleep(500)
        // While the activity is in front, messages produce no notification, even after the streams
        // reconnect.
        assertTrue(posted().isEmpty())

        // CREATED takes the activity through onPause, so the app counts as being in the
        // background.
        scenario.moveToState(Lifecycle.State.CREATED)
        // This text is 87 characters long. The notification text must be the first 80, the 70 x's
        // and the ten digits, with "cut off" dropped.
        val long = "x".repeat(70) + "0123456789" + "cut off"
        other.send(5, long)
        compose.waitUntil(10_000) { posted().isNotEmpty() }
        val n = shadowOf(posted().single())
        assertEquals(other.name, n.contentTitle)
        assertEquals(long.take(80), n.contentText)
        // Tapping the notification must reopen channel 5, carried as the channel_id extra.
        assertEquals(5, shadowOf(posted().single().contentIntent).savedIntent.getIntExtra("channel_id", -1))

        service.startCommand(0, 2)
        scenario.onActivity {
            // A new intent to the running activity switches to channel 6, and the service follows
            // it.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent().putExtra("channel_id", 6))
        }
        assertEquals(6, service.get().activeChannelId)
        Thread.sleep(500)
        other.send(5, "left channel")
        other.send(6, "new channel")
        compose.waitUntil(10_000) { posted().any { shadowOf(it).contentText == "new channel" } }
        Thread.sleep(500)
        // After the switch, messages on channel 5 no longer notify.
        assertTrue(posted().none { shadowOf(it).contentText == "left channel" })
        service.destroy()
    }
}
