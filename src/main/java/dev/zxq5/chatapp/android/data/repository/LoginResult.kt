/*
 * Login fails with Error, verifyTotpLogin with TotpError unless no token is stored.
 */
package dev.zxq5.chatapp.android.data.repository

sealed class LoginResult {
    object Success : LoginResult()
    data class Error(val message: String) : LoginResult()
    object TotpRequired : LoginResult()
    data class TotpError(val message: String) : LoginResult()
}
