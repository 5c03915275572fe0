/*
 * Drives the auth screens end to end under Robolectric against the server: sign-up, password
 * login, the two-factor code step and logout. Each test launches the activity itself through the
 * empty compose rule and waits for text on screen, since requests finish on other threads.
 */
package dev.zxq5.chatapp.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.zxq5.chatapp.android.core.service.MessageStreamService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Fills both login fields by their labels and presses the button. Callers then wait for the
     * outcome.
     */
    private fun login(name: String, password: String) {
        compose.type("username", name)
        compose.type("password", password)
        compose.click("login")
    }

    @Test fun signupOpensChatAndAWrongAccessTokenIsRefused() {
        launch()
        compose.click("no account? sign up")
        val name = newName()
        compose.type("username", name)
        compose.type("email", "$name@example.com")
        compose.type("password", "pw")
        compose.type("access token", "not-the-token")
        compose.click("sign up")
        // The refused request leaves the other fields filled, so only the token is retyped for the
        // second try.
        compose.waitForText("Invalid access token")
        compose.type("access token", accessToken)
        compose.click("sign up")
        compose.waitForText("no channel")
    }

    @Test fun loginOpensChatAndTheSessionSurvivesARestart() {
        val name = newName()
        signup(name, "secret")
        val first = launch()
        login(name, "nope")
        compose.waitForText("Invalid username or password")
        compose.type("password", "secret")
        compose.click("login")
        compose.waitForText("no channel")
        // Closing the first activity and launching again lands in chat without a login, so the
        // session lives in the token store, not in the activity.
        first.close()
        launch()
        compose.waitForText("no channel")
    }

    @Test fun twoFactorLoginAsksForTheCodeAndBackReturnsToTheForm() {
        val name = newName()
        val secret = enableTotp(signup(name))
        launch()
        login(name, "pw")
        compose.waitForText("verify")
        // The code screen has a single editable field, so hasSetTextAction finds it without a
        // label.
        compose.onNode(hasSetTextAction()).performTextReplacement("000000")
        compose.click("verify")
        compose.waitForText("Incorrect code, please try again")
        compose.onNodeWithText("verify").assertExists()

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("no account? sign up")
        login(name, "pw")
        compose.waitForText("verify")
        // After Back and a fresh login, the earlier code error must be gone.
        assertTrue(compose.onAllNodesWithText("Incorrect code, please try again").fetchSemanticsNodes().isEmpty())
        compose.onNode(hasSetTextAction()).performTextReplacement(totpCode(secret))
        compose.click("verify")
        compose.waitForText("no channel")
    }

    @Test fun logoutFromChatClearsTheTokenAndStopsTheService() {
        // Saving a token before launch skips the forms and opens chat directly.
        app.tokenStore.save(signup(newName()))
        launch()
        compose.waitForText("no channel")
        // nextStartedService takes the oldest recorded start, so this shows that entering chat
        // started MessageStreamService.
        assertEquals(MessageStreamService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        compose.onNodeWithContentDescription("logout").performClick()
        compose.waitForText("no account? sign up")
        // Logout both clears the stored token and stops the service.
        assertNull(app.tokenStore.get())
        assertEquals(MessageStreamService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
