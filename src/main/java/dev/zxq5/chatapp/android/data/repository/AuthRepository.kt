/*
 * Maps AuthClient results to sign-up and login outcomes and keeps the returned token in
 * TokenStore. login stores its token whatever the scope, so a TOTP_PENDING token is later read
 * back by verifyTotpLogin, which then overwrites it with the verified token. getAuthState derives
 * the state from that stored token's scope, so it reflects the last save or clear.
 */
package dev.zxq5.chatapp.android.data.repository

import dev.zxq5.chatapp.android.api.AuthClient
import dev.zxq5.chatapp.android.api.model.LoginResponse
import dev.zxq5.chatapp.android.core.data.TokenStore
import dev.zxq5.chatapp.android.core.data.getScopeFromToken
import dev.zxq5.chatapp.android.core.error.ApiResult
import dev.zxq5.chatapp.android.feature.auth.TokenScope

class AuthRepository(private val tokenStore: TokenStore) {

    suspend fun signup(
        username: String,
        email: String,
        password: String,
        accessToken: String
    ): SignupResult = when (val result = AuthClient.signup(username, email, password, accessToken)) {
        is ApiResult.Success -> {
            // Saved without checking its scope, unlike login.
            tokenStore.save(result.data.token)
            SignupResult.Success
        }
        is ApiResult.HttpError -> SignupResult.Error(result.message)
        is ApiResult.NetworkError -> SignupResult.Error("Network error: ${result.message}")
    }

    suspend fun login(username: String, password: String): LoginResult =
        when (val result = AuthClient.login(username, password)) {
            is ApiResult.Success -> {
                // Saved before the scope check, so an unexpected scope still leaves this token
                // stored, and getAuthState then reports Unauthenticated.
                tokenStore.save(result.data.token)
                when (val scope = getScopeFromToken(result.data.token)) {
                    TokenScope.TOTP_PENDING -> LoginResult.TotpRequired
                    TokenScope.FULL -> LoginResult.Success
                    else -> LoginResult.Error("Unexpected token scope: $scope")
                }
            }
            is ApiResult.HttpError -> LoginResult.Error(result.message)
            is ApiResult.NetworkError -> LoginResult.Error("Network error: ${result.message}")
        }

    suspend fun verifyTotpLogin(code: String): LoginResult {
        // With no stored token, such as after logout, this returns Error rather than TotpError.
        val pendingToken = tokenStore.get() ?: return LoginResult.Error("Session expired")
        return when (val result = AuthClient.verifyTotpLogin(pendingToken, code)) {
            is ApiResult.Success -> {
                tokenStore.save(result.data.token)
                LoginResult.Success
            }
            is ApiResult.HttpError -> LoginResult.TotpError(result.message)
            is ApiResult.NetworkError -> LoginResult.TotpError("Network error: ${result.message}")
        }
    }

    fun logout() {
        tokenStore.clear()
    }

    fun getAuthState(): AuthState {
        val token = tokenStore.get() ?: return AuthState.Unauthenticated
        // Any scope other than FULL or TOTP_PENDING counts as unauthenticated.
        return when (getScopeFromToken(token)) {
            TokenScope.FULL -> AuthState.Authenticated
            TokenScope.TOTP_PENDING -> AuthState.AwaitingTotp
            else -> AuthState.Unauthenticated
        }
    }

    fun getUserId(): Int? = tokenStore.getUserId()
}
