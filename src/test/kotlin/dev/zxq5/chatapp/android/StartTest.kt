/*
 * Checks where MainActivity starts: the login form when no token is stored, and chat ("no
 * channel") when a freshly signed-up user's full token was saved first.
 */
package dev.zxq5.chatapp.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun withoutSessionShowsLoginForm() {
        launch()
        compose.waitForText("login")
        compose.waitForText("no account? sign up")
    }

    @Test fun withStoredFullTokenOpensChat() {
        app.tokenStore.save(signup(newName()))
        launch()
        compose.waitForText("no channel")
    }
}
