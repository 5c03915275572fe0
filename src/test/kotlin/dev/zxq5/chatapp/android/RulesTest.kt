/*
 * Calls the token helpers, TokenStore, repositories and API clients directly, with no screens, and
 * compares what they return. Real tokens come from signing up; tokens built by jwt let a test
 * choose the payload exactly.
 */
package dev.zxq5.chatapp.android

import android.content.Context
import android.util.Base64
import dev.zxq5.chatapp.android.api.AuthClient
import dev.zxq5.chatapp.android.api.SettingsClient
import dev.zxq5.chatapp.android.api.model.TotpStatus
import dev.zxq5.chatapp.android.core.data.getScopeFromToken
import dev.zxq5.chatapp.android.core.data.getUserIdFromToken
import dev.zxq5.chatapp.android.core.error.ApiResult
import dev.zxq5.chatapp.android.data.repository.AuthState
import dev.zxq5.chatapp.android.data.repository.ChatRepository
import dev.zxq5.chatapp.android.data.repository.SettingsRepository
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the jobs: tokens, stored session, wire formats, and refusals of the server. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Builds a three-part dotted token whose middle part is the payload in base64url, unpadded and
     * on one line, as a JWT carries it.
     */
    private fun jwt(payload: String) =
        "h." + Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".s"

    @Test fun tokenPayloadGivesUserAndScope() {
        val real = signup(newName())
        assertEquals("full", getScopeFromToken(real))
        assertTrue(getUserIdFromToken(real)!! > 0)
        // A payload with user_id 7 yields 7, and one without user_id yields null. A string that
        // isn't a token yields no scope.
        assertEquals(7, getUserIdFromToken(jwt("""{"user_id":7}""")))
        assertNull(getUserIdFromToken(jwt("""{"scope":"full"}""")))
        assertNull(getScopeFromToken("not-a-token"))
    }

    @Test fun authStateFollowsTheStoredTokensScope() {
        val store = app.tokenStore
        store.save(jwt("""{"sub":1,"scope":"totp_pending"}"""))
        // The scope alone decides the state: totp_pending waits for the code, and an unknown scope
        // such as admin counts as signed out.
        assertEquals(AuthState.AwaitingTotp, app.authRepository.getAuthState())
        store.save(jwt("""{"sub":1,"scope":"admin"}"""))
        assertEquals(AuthState.Unauthenticated, app.authRepository.getAuthState())
        // clear resets the two-factor flag as well as the token.
        store.save2faEnabled(true)
        store.clear()
        assertNull(store.get())
        assertFalse(store.is2faEnabled())
    }

    @Test fun tokenIsStoredEncrypted() {
        app.tokenStore.save("secret-token-value")
        assertEquals("secret-token-value", app.tokenStore.get())
        val raw = app.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).all
        // No key containing auth_token and no value holding the plain token may appear in the raw
        // preferences.
        assertFalse(raw.keys.any { "auth_token" in it } || raw.values.any { "secret-token-value" in it.toString() })
    }

    @Test fun totpStatusIsALowercaseString() {
        assertEquals("\"enabled\"", Json.encodeToString(TotpStatus.serializer(), TotpStatus.ENABLED))
        // Encoding writes lowercase, decoding accepts other letter case, and an unknown word
        // fails.
        assertEquals(TotpStatus.DISABLED, Json.decodeFromString(TotpStatus.serializer(), "\"Disabled\""))
        assertTrue(runCatching { Json.decodeFromString(TotpStatus.serializer(), "\"on\"") }.isFailure)
    }

    @Test fun withoutATokenNothingIsSent() = runBlocking {
        val chat = ChatRepository(app.tokenStore)
        assertTrue(chat.messageStream(9).toList().isEmpty())
        // With no token the stream is empty, yet the requested channel is still recorded as the
        // last active one.
        assertEquals(9, chat.lastActiveChannel)
        val settings = SettingsRepository(app.tokenStore)
        // Settings calls return a NetworkError or false instead of sending anything.
        assertEquals(ApiResult.NetworkError("Not authenticated"), settings.getTotpStatus())
        assertFalse(settings.updateDisplayName("x"))
    }

    @Test fun takenUsernamesAreRefused() = runBlocking {
        val name = newName()
        val token = signup(name)
        // A second sign-up with the same name gets 409, and so does renaming another user to that
        // name.
        assertEquals(ApiResult.HttpError(409, "Signup failed (409)"), AuthClient.signup(name, "e@example.com", "pw", accessToken))
        val other = SettingsClient(signup(newName()))
        assertEquals(ApiResult.HttpError(409, "Failed to update username"), other.updateUsername(name))
        // Appending one character to a valid token makes the server answer 401.
        assertEquals(ApiResult.HttpError(401, "Failed to get TOTP status"), SettingsClient(token + "x").getTotpStatus())
    }
}
