/*
 * Drives the settings screen of MainActivity against the chat server. Each test signs up its own
 * user, saves that token so the app starts in chat, and opens settings. It then checks what the
 * screen shows and, through direct logins with AuthClient, what the server now accepts. Two-factor
 * tests turn TOTP on either with enableTotp or through the screen itself, taking the QR data from
 * SettingsViewModel, and make the current code with totpCode. Most tests first send a wrong input
 * and then the right one on the same screen, so they also check that a refusal leaves the status
 * as it was.
 */
package dev.zxq5.chatapp.android

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import dev.zxq5.chatapp.android.api.AuthClient
import dev.zxq5.chatapp.android.core.data.getScopeFromToken
import dev.zxq5.chatapp.android.core.error.ApiResult
import dev.zxq5.chatapp.android.feature.settings.SettingsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance for every test, so each test signs up a new user with a name
     * based on System.nanoTime, and no password or two-factor state carries over between tests.
     */
    private val name = newName()
    private val token = signup(name)

    /** Signs in as [name], opens settings from chat and waits for the two-factor status. */
    private fun openSettings(status: String = "disabled"): ActivityScenario<MainActivity> {
        // The token must be saved before launch: StartTest shows that a stored full token starts
        // the app in chat, and "no channel" then confirms it.
        app.tokenStore.save(token)
        val scenario = launch()
        compose.waitForText("no channel")
        compose.onNodeWithContentDescription("settings").performClick()
        // Waiting for the status text means the screen has its two-factor state from the server
        // before any field is touched.
        compose.waitForText(status)
        return scenario
    }

    /** The top bar's back arrow, the last clickable node. */
    private fun back() = compose.onAllNodes(hasClickAction()).onLast().performClick()

    /**
     * Scrolls first so that fields lower in the settings list can be reached; fill does the same
     * and replaces the whole text of the field rather than appending to it.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun fill(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /** The scope of the token a login gets, or null when the server refuses it. */
    private fun loginScope(user: String, password: String = "pw") = runBlocking {
        (AuthClient.login(user, password) as? ApiResult.Success)?.data?.token?.let(::getScopeFromToken)
    }

    /**
     * Two-factor is turned on through SettingsClient before the app starts, so "enabled" can only
     * come from the status the screen reads from the server.
     */
    @Test fun openingReadsTheTwoFactorStatusAndBackReturnsToChat() {
        enableTotp(token)
        openSettings("enabled")
        back()
        compose.waitForText("no channel")
    }

    @Test fun displayNameIsCarriedByLaterMessagesAndABlankOneIsNotSent() {
        openSettings()
        fill("display name", "   ")
        // Two "update" buttons exist: the first belongs to the display name and the last, used in
        // the username test, to the username. Only spaces must leave the first one disabled.
        compose.onAllNodesWithText("update").onFirst().assertIsNotEnabled()
        fill("display name", "Ann Example")
        compose.onAllNodesWithText("update").onFirst().performClick()
        compose.waitForText("success")
        back()
        compose.openChannel(21)
        compose.sendMessage("signed by name")
        compose.waitForText("signed by name")
        // Settings was left with back(), so the name can only come from the sender shown on the
        // new message.
        compose.onNodeWithText("Ann Example").assertExists()
    }

    @Test fun usernameChangeMovesTheLogin() {
        openSettings()
        fill("username", "$name-new")
        compose.onAllNodesWithText("update").onLast().performClick()
        compose.waitForText("success")
        // The new name logs in with a full-scope token, because two-factor is off; the old name is
        // refused, so loginScope gives null.
        assertEquals("full", loginScope("$name-new"))
        assertNull(loginScope(name))
    }

    @Test fun passwordChangeNeedsTheOldPassword() {
        openSettings()
        fill("current password", "wrong")
        fill("new password", "pw2")
        tap("update password")
        compose.waitForText("Old password is wrong")
        // A refused change must leave the old password working.
        assertEquals("full", loginScope(name))
        fill("current password", "pw")
        fill("new password", "pw2")
        tap("update password")
        compose.waitForText("success")
        assertEquals("full", loginScope(name, "pw2"))
        assertNull(loginScope(name))
    }

    @Test fun twoFactorSetupWithACodeFromTheQrImage() {
        val scenario = openSettings()
        tap("setup")
        fill("password", "wrong")
        tap("continue")
        // A wrong password must give an error and no QR image.
        compose.waitForText("failed to get qr code")
        fill("password", "pw")
        tap("continue")
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("QR Code").fetchSemanticsNodes().isNotEmpty() }
        var qr = ""
        // The image node carries no text, so the data URI comes from the view model that
        // ViewModelProvider already holds for the activity.
        scenario.onActivity { qr = ViewModelProvider(it)[SettingsViewModel::class.java].totpQr.value!!.qr_code }
        // The code field is the last text-input node. The reference is kept so the right code can
        // replace the wrong one at the later step.
        val code = compose.onAllNodes(hasSetTextAction()).onLast()
        code.performScrollTo().performTextReplacement("000000")
        tap("verify")
        compose.waitForText("failed to confirm totp")
        // One error line only, and the status must still read "disabled" after the refused code.
        compose.onAllNodesWithText("failed to confirm totp").assertCountEquals(1)
        compose.onNodeWithText("disabled").assertExists()
        code.performTextReplacement(totpCode(totpSecret(qr)))
        tap("verify")
        compose.waitForText("enabled")
        // With two-factor on, a password login now gives only the totp_pending scope.
        assertEquals("totp_pending", loginScope(name))
    }

    @Test fun twoFactorOffNeedsACurrentCode() {
        val secret = enableTotp(token)
        openSettings("enabled")
        tap("disable")
        fill("password", "pw")
        fill("code", "000000")
        tap("confirm disable")
        // The wrong code must leave two-factor enabled; with a current code, the password login at
        // the end gets the full scope again.
        compose.waitForText("failed to disable totp")
        compose.onNodeWithText("enabled").assertExists()
        fill("code", totpCode(secret))
        tap("confirm disable")
        compose.waitForText("disabled")
        assertEquals("full", loginScope(name))
    }

    @Test fun deletingTheAccountLogsOutAfterThreeSeconds() {
        val secret = enableTotp(token)
        openSettings("enabled")
        tap("delete account")
        fill("password", "wrong")
        fill("code", totpCode(secret))
        tap("delete forever")
        // A wrong password fails even with a current code. The retry changes only the password,
        // and the code from this step stays in its field.
        compose.waitForText("Failed to delete account")
        fill("password", "pw")
        tap("delete forever")
        compose.waitForText("success")
        // Right after success the screen is still settings, because the logout waits three
        // seconds.
        compose.onNodeWithText("settings").assertExists()
        // Runs the main looper's tasks three seconds ahead on Robolectric's clock, so the delayed
        // logout happens without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.waitForText("no account? sign up")
        assertNull(loginScope(name))
    }

    @Test fun logoutFromSettings() {
        openSettings()
        tap("log out")
        compose.waitForText("no account? sign up")
        // Logging out must also empty the stored token, not just show the login form.
        assertNull(app.tokenStore.get())
    }
}
