/*
 * A closed set of login states, in which only Error carries data: a message string.
 */
package dev.zxq5.chatapp.android.model

sealed class LoginState {

    object Idle : LoginState()
    object Loading : LoginState()
    object Success : LoginState()
    object TwoFactorRequired : LoginState()
    data class Error(val message: String) : LoginState()
}
