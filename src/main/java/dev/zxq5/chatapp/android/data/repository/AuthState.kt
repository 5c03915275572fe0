/*
 * The three session states getAuthState derives from the stored token's scope.
 */
package dev.zxq5.chatapp.android.data.repository

sealed class AuthState {
    object Unauthenticated : AuthState()
    object AwaitingTotp : AuthState()
    object Authenticated : AuthState()
}
