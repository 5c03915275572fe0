/*
 * Outcome of an API call: data on success, an HTTP status with a message, or a network failure.
 */
package dev.zxq5.chatapp.android.core.error

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class HttpError(val status: Int, val message: String) : ApiResult<Nothing>()
    data class NetworkError(val message: String) : ApiResult<Nothing>()
}
