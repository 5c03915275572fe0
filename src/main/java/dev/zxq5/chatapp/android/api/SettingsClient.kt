/*
 * Wraps the chat server's account-settings and TOTP endpoints in suspend functions that share one
 * Ktor client, which sends the bearer token given at construction with every request. Each call
 * sends JSON to a path under BASE_URL and turns the outcome into an ApiResult. A 2xx status gives
 * Success, any other status gives HttpError with the numeric status and a fixed message, and
 * anything thrown during the request or body decoding gives NetworkError. updateDisplayName alone
 * reports only a Boolean.
 */
package dev.zxq5.chatapp.android.api

import android.util.Log
import dev.zxq5.chatapp.android.api.model.AccountDeleteRequest
import dev.zxq5.chatapp.android.api.model.DisplayNameRequest
import dev.zxq5.chatapp.android.api.model.PasswordChangeRequest
import dev.zxq5.chatapp.android.api.model.PasswordRequest
import dev.zxq5.chatapp.android.api.model.QrResponse
import dev.zxq5.chatapp.android.api.model.TOTPSixDigitCode
import dev.zxq5.chatapp.android.api.model.TotpDeleteRequest
import dev.zxq5.chatapp.android.api.model.TotpStatus
import dev.zxq5.chatapp.android.api.model.UsernameRequest
import dev.zxq5.chatapp.android.core.BASE_URL
import dev.zxq5.chatapp.android.core.error.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The token is read-only for the life of the instance, so a different token needs a new
 * SettingsClient.
 */
class SettingsClient(private val token: String) {
    /**
     * Every instance builds its own HttpClient on the Android engine, and all methods below go
     * through it.
     */
    private val http = HttpClient(Android) {
        install(ContentNegotiation) {
            // With ignoreUnknownKeys, response fields that QrResponse or TotpStatus do not declare
            // are skipped instead of failing decoding.
            json(Json { ignoreUnknownKeys = true })
        }
        install(Auth) {
            bearer {
                // Only the access token is used, so the refresh-token slot is an empty string.
                loadTokens { BearerTokens(token, "") }
                // A 401 (such as a wrong password) makes the plugin refresh; giving the same token
                // back keeps it for later calls instead of dropping it.
                refreshTokens { BearerTokens(token, "") }
            }
        }
    }

    suspend fun getTotpQr(password: String): ApiResult<QrResponse> {
        return try {
            // The .jpg path notwithstanding, the body is read through the JSON content negotiation
            // into QrResponse.
            val response = http.post("$BASE_URL/api/totp.jpg") {
                contentType(ContentType.Application.Json)
                setBody(PasswordRequest(password))
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<QrResponse>())
            } else {
                // The server's response body is not read here, so the caller gets only the status
                // code, for example 403, and this fixed text.
                ApiResult.HttpError(response.status.value, "Failed to get QR code")
            }
        } catch (e: Exception) {
            Log.e("Chat", "Error fetching TOTP QR", e)
            ApiResult.NetworkError(e.localizedMessage ?: "Network error")
        }
    }

    suspend fun confirmTotp(code: String): ApiResult<Unit> {
        return try {
            val response = http.post("$BASE_URL/api/totp") {
                contentType(ContentType.Application.Json)
                setBody(TOTPSixDigitCode(code))
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(Unit)
            } else {
                ApiResult.HttpError(response.status.value, "Failed to confirm TOTP")
            }
        } catch (e: Exception) {
            Log.e("Chat", "Error confirming TOTP", e)
            ApiResult.NetworkError(e.localizedMessage ?: "Network error")
        }
    }

    suspend fun getTotpStatus(): ApiResult<TotpStatus> {
        return try {
            // A plain GET with no body, so no content type is set.
            val response = http.get("$BASE_URL/api/totp/status")
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<TotpStatus>())
            } else {
                ApiResult.HttpError(response.status.value, "Failed to get TOTP status")
            }
        } catch (e: Exception) {
            Log.e("Chat", "Error getting TOTP status", e)
            ApiResult.NetworkError(e.localizedMessage ?: "Network error")
        }
    }

    suspend fun disableTotp(password: String, totpCode: String): ApiResult<Unit> {
        return try {
            // This DELETE carries a JSON body holding both the password and the current TOTP code.
            val response = http.delete("$BASE_URL/api/totp") {
                contentType(ContentType.Application.Json)
                setBody(TotpDeleteRequest(password, totpCode))
            }
            if (response.status.isSuccess()) ApiResult.Success(Unit)
            else ApiResult.HttpError(response.status.value, "Failed to disable TOTP")
        } catch (e: Exception) {
            Log.e("Chat", "Error disabling TOTP", e)
            ApiResult.NetworkError(e.localizedMessage ?: "Network error")
        }
    }

    suspend fun changePassword(old: String, newPassword: String): ApiResult<Unit> {
        return try {
            val response = http.post("$BASE_URL/api/settings/password") {
                contentType(ContentType.Application.Json)
                setBody(PasswordChangeRequest(old, newPassword))
            }
            // Only 401 gets its own message: a 401 yields HttpError(401, "Old password is wrong"),
            // while a 400 yields HttpError(400, "Password change failed").
            if (response.status.isSuccess()) ApiResult.Success(Unit)
            else ApiResult.HttpError(response.status.value, if(response.status.value == 401) "Old password is wrong" else "Password change failed")
        } catch (e: Exception) {
            Log.e("Chat", "Error changing password", e)
            ApiResult.NetworkError(e.localizedMessage ?: "Network error")
        }
    }

    /**
     * A null name is passed unchanged into DisplayNameRequest. A non-2xx status and a thrown
     * exception both return false, so callers cannot tell them apart.
     */
    suspend fun updateDisplayName(name: String?): Boolean {
        return try {
            val response = http.patch("$BASE_URL/api/settings/display_name") {
                contentType(ContentType.Application.Json)
                setBody(DisplayNameRequest(name))
            }
            response.status.isSuccess()
        } catch (e: Exception) {
            Log.e("Chat", "Error updating display name", e)
            false
        }
    }

    /**
     * Unlike the TOTP and password calls, this method and deleteAccount log nothing when the
     * request throws. The exception's message is still returned in NetworkError.
     */
    suspend fun updateUsername(username: String): ApiResult<Unit> {
        return try {
            val response = http.patch("$BASE_URL/api/settings/username") {
                contentType(ContentType.Application.Json)
                setBody(UsernameRequest(username))
            }
            if (response.status.isSuccess()) ApiResult.Success(Unit)
            else ApiResult.HttpError(response.status.value, "Failed to update username")
        } catch (e: Exception) {
            ApiResult.NetworkError(e.localizedMessage ?: "Network error")
        }
    }

    /**
     * totpCode may be null and is sent as-is inside AccountDeleteRequest.
     */
    suspend fun deleteAccount(password: String, totpCode: String?): ApiResult<Unit> {
        return try {
            val response = http.delete("$BASE_URL/api/settings") {
                contentType(ContentType.Application.Json)
                setBody(AccountDeleteRequest(password, totpCode))
            }
            if (response.status.isSuccess()) ApiResult.Success(Unit)
            else ApiResult.HttpError(response.status.value, "Failed to delete account")
        } catch (e: Exception) {
            ApiResult.NetworkError(e.localizedMessage ?: "Network error")
        }
    }
}
