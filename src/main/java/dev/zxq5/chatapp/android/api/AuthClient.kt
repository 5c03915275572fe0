/*
 * Wraps the chat server's login, signup and TOTP verification endpoints as suspend calls that POST
 * JSON through one shared Ktor client. Each call returns an ApiResult instead of throwing. Non-2xx
 * statuses become HttpError with a user-facing message picked by status code, and any exception
 * becomes NetworkError. TOTP verification sends a partial token as a bearer header and gets back a
 * full LoginResponse.
 */
package dev.zxq5.chatapp.android.api

import android.util.Log

import dev.zxq5.chatapp.android.api.model.LoginRequest
import dev.zxq5.chatapp.android.api.model.LoginResponse
import dev.zxq5.chatapp.android.api.model.SignupRequest
import dev.zxq5.chatapp.android.api.model.TOTPSixDigitCode
import dev.zxq5.chatapp.android.core.error.ApiResult

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

object AuthClient {
	private const val BASE_URL = "https://chat-server.example:8000"

	/**
	 * One client is shared by every call; ignoreUnknownKeys lets LoginResponse decode even when
	 * the server adds fields it does not declare.
	 */
	private val http =
		HttpClient(Android) {
			install(ContentNegotiation) {
				json(
					Json {
						ignoreUnknownKeys = true
					},
				)
			}
		}

	suspend fun login(
		username: String,
		password: String,
	): ApiResult<LoginResponse> {
		// The catch also covers body decoding, so a 200 with an unreadable body is reported as
		// NetworkError, not Success.
		return try {
			val response =
				http.post("${BASE_URL}/api/login") {
					contentType(ContentType.Application.Json)
					setBody(LoginRequest(username, password))
				}
			if (!response.status.isSuccess()) {
				// Unlisted failures keep their code in the text, e.g. a 500 yields "Login failed
				// (500)".
				val message =
					when (response.status.value) {
						401 -> "Invalid username or password"
						403 -> "Account suspended"
						429 -> "Too many attempts, please wait"
						else -> "Login failed (${response.status.value})"
					}
				return ApiResult.HttpError(response.status.value, message)
			}
			ApiResult.Success(response.body<LoginResponse>())
		} catch (e: Exception) {
			Log.e("Chat", "Login network error", e)
			ApiResult.NetworkError(e.localizedMessage ?: "Network error")
		}
	}

	suspend fun signup(
		username: String,
		email: String,
		password: String,
		token: String,
	): ApiResult<LoginResponse> {
		return try {
			val response =
				http.post("${BASE_URL}/api/signup") {
					contentType(ContentType.Application.Json)
					// Arguments go in the order username, password, email, token, which differs
					// from this method's parameter order.
					setBody(SignupRequest(username, password, email, token))
				}
			if (!response.status.isSuccess()) {
				// Only 401 gets a specific message, read here as a rejected access token.
				return ApiResult.HttpError(
					response.status.value,
					if (response.status.value == 401) "Invalid access token" else "Signup failed (${response.status.value})",
				)
			}
			ApiResult.Success(
				response.body<LoginResponse>(),
			)
		} catch (e: Exception) {
			Log.e("Chat", "Signup error", e)
			ApiResult.NetworkError(e.localizedMessage ?: "Network error")
		}
	}

	suspend fun verifyTotpLogin(
		partialToken: String,
		code: String,
	): ApiResult<LoginResponse> {
		return try {
			val response =
				http.post("${BASE_URL}/api/totp/verify") {
					header("Authorization", "Bearer $partialToken")
					contentType(ContentType.Application.Json)
					setBody(TOTPSixDigitCode(code))
				}
			if (response.status.isSuccess()) {
				return ApiResult.Success(response.body<LoginResponse>())
			}
			// Error body is only logged; reading it may fail
			val detail =
				try {
					response.body<String>()
				} catch (_: Exception) {
					"Unknown error"
				}
			Log.e("Chat", "TOTP verify failed: ${response.status.value} - $detail")
			// Here 401 means a wrong code and 403 an expired partial session, unlike login's
			// meanings.
			val message =
				when (response.status.value) {
					401 -> "Incorrect code, please try again"
					403 -> "Session expired, please log in again"
					429 -> "Too many attempts, please wait"
					else -> "Verification failed (${response.status.value})"
				}
			return ApiResult.HttpError(response.status.value, message)
		} catch (e: Exception) {
			Log.e("Chat", "TOTP verify network error", e)
			ApiResult.NetworkError(e.localizedMessage ?: "Network error")
		}
	}
}
