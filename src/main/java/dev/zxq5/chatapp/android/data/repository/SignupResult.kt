/*
 * Outcome of a signup attempt: the single Success object or an Error carrying a message.
 */
package dev.zxq5.chatapp.android.data.repository

sealed class SignupResult {
    object Success : SignupResult()
    data class Error(val message: String) : SignupResult()
}
