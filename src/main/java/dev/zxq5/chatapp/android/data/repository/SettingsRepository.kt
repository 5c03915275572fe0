/*
 * Wraps account-settings calls (TOTP setup and removal, password, display name, username, account
 * deletion) behind one SettingsClient built lazily from the token in TokenStore. Each public
 * suspend method first asks getSettingsClient for a client. When no token is stored, it returns a
 * not-authenticated NetworkError (or false for updateDisplayName) without any network call. The
 * cached client and lastToken are shared state, rebuilt when the stored token changes and cleared
 * by resetClient or logout.
 */
package dev.zxq5.chatapp.android.data.repository

import dev.zxq5.chatapp.android.api.SettingsClient
import dev.zxq5.chatapp.android.api.model.QrResponse
import dev.zxq5.chatapp.android.api.model.TotpStatus
import dev.zxq5.chatapp.android.core.data.TokenStore
import dev.zxq5.chatapp.android.core.error.ApiResult

class SettingsRepository(private val tokenStore: TokenStore) {

    private var settingsClient: SettingsClient? = null
    /**
     * Token the cached client was built with, compared on each call to detect a different login.
     */
    private var lastToken: String? = null

    /**
     * Returns null when no token is stored. Otherwise it reuses the cached client unless the token
     * differs from lastToken; after a new login, a fresh client is built and cached.
     */
    private fun getSettingsClient(): SettingsClient? {
        val token = tokenStore.get() ?: return null
        if (settingsClient == null || token != lastToken) {
            settingsClient = SettingsClient(token)
            lastToken = token
        }
        return settingsClient
    }

    /** Drops the cached client so the next call creates one with the current token. */
    fun resetClient() {
        settingsClient = null
        lastToken = null
    }

    suspend fun getTotpQr(password: String): ApiResult<QrResponse> {
        val client = getSettingsClient() ?: return ApiResult.NetworkError("Not authenticated")
        return client.getTotpQr(password)
    }

    suspend fun confirmTotp(code: String): ApiResult<Unit> {
        val client = getSettingsClient() ?: return ApiResult.NetworkError("Not authenticated")
        return client.confirmTotp(code)
    }

    suspend fun getTotpStatus(): ApiResult<TotpStatus> {
        val client = getSettingsClient() ?: return ApiResult.NetworkError("Not authenticated")
        return client.getTotpStatus()
    }

    suspend fun disableTotp(password: String, totpCode: String): ApiResult<Unit> {
        val client = getSettingsClient() ?: return ApiResult.NetworkError("Not authenticated")
        return client.disableTotp(password, totpCode)
    }

    suspend fun changePassword(old: String, new: String): ApiResult<Unit> {
        val client = getSettingsClient() ?: return ApiResult.NetworkError("Not authenticated")
        return client.changePassword(old, new)
    }

    suspend fun updateDisplayName(name: String?): Boolean {
        // This call reports only success or failure, so a missing token becomes false.
        val client = getSettingsClient() ?: return false
        return client.updateDisplayName(name)
    }

    suspend fun updateUsername(username: String): ApiResult<Unit> {
        val client = getSettingsClient() ?: return ApiResult.NetworkError("Not authenticated")
        return client.updateUsername(username)
    }

    suspend fun deleteAccount(password: String, totpCode: String?): ApiResult<Unit> {
        val client = getSettingsClient() ?: return ApiResult.NetworkError("Not authenticated")
        return client.deleteAccount(password, totpCode)
    }

    /** Clears the stored token and the cached client. */
    fun logout() {
        tokenStore.clear()
        resetClient()
    }
}
