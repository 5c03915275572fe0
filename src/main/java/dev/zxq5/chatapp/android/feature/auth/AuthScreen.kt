/*
 * Picks which auth screen to render from three of the view model's StateFlows, and recomposes
 * whenever any of them emits. The two-factor code screen wins over the mode, then signup is shown,
 * and login is the fallback.
 */
package dev.zxq5.chatapp.android.feature.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import dev.zxq5.chatapp.android.model.LoginState

@Composable
fun AuthScreen(viewModel: AuthViewModel) {
    val loginState by viewModel.loginState.collectAsState()
    val authMode by viewModel.authMode.collectAsState()
    val totpError by viewModel.totpError.collectAsState()

    when {
        // The Loading-with-totpError case keeps the code screen up while a retry after a rejected
        // code is in flight.
        loginState is LoginState.TwoFactorRequired ||
                (loginState is LoginState.Loading && totpError != null) -> {
            TwoFactorLoginScreen(
                onVerify = { viewModel.verifyTotpLogin(it) },
                onBack = {
                    viewModel.clearTotpError()
                    viewModel.setAuthMode(AuthMode.LOGIN)
                },
                isLoading = loginState is LoginState.Loading,
                error = totpError
            )
        }

        authMode == AuthMode.SIGNUP ->
            SignupScreen(
                viewModel,
                onBackToLogin = { viewModel.setAuthMode(AuthMode.LOGIN) }
            )

        else ->
            LoginScreen(
                viewModel,
                onSignupClick = { viewModel.setAuthMode(AuthMode.SIGNUP) }
            )
    }
}
