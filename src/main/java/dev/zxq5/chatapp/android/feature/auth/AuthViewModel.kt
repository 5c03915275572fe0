/*
 * Holds the auth UI state as StateFlows that AuthScreen collects: login progress, the chosen form,
 * a snapshot of the repository's auth state and the last TOTP error. signup, login and
 * verifyTotpLogin each set Loading, call the repository inside viewModelScope, then map its result
 * to a LoginState. On success the repository state is copied into authState before Success is
 * emitted. A login answered with TotpRequired moves to TwoFactorRequired, and the code is then
 * passed to verifyTotpLogin. logout runs synchronously and resets to Idle.
 */
package dev.zxq5.chatapp.android.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.zxq5.chatapp.android.data.repository.AuthRepository
import dev.zxq5.chatapp.android.data.repository.AuthState
import dev.zxq5.chatapp.android.data.repository.LoginResult
import dev.zxq5.chatapp.android.data.repository.SignupResult
import dev.zxq5.chatapp.android.model.LoginState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState

    private val _authMode = MutableStateFlow(AuthMode.LOGIN)
    val authMode: StateFlow<AuthMode> = _authMode

    /**
     * Read once at construction, then only refreshed by updateAuthState, so repository changes
     * made elsewhere are not seen until the next refresh.
     */
    private val _authState = MutableStateFlow(authRepository.getAuthState())
    val authState: StateFlow<AuthState> = _authState

    /**
     * Null means no error. Only verifyTotpLogin sets it and only clearTotpError resets it, so it
     * survives a later Success or a new verify attempt.
     */
    private val _totpError = MutableStateFlow<String?>(null)
    val totpError: StateFlow<String?> = _totpError

    fun setAuthMode(mode: AuthMode) {
        _authMode.value = mode
        // Switching forms drops a stale error and leaves the code step; Loading is kept.
        if (_loginState.value is LoginState.Error || _loginState.value is LoginState.TwoFactorRequired) {
            _loginState.value = LoginState.Idle
        }
    }

    fun signup(username: String, email: String, password: String, accessToken: String) {
        viewModelScope.launch {
            // Emitted before the suspending call so the UI shows progress, and every result branch
            // below overwrites it.
            _loginState.value = LoginState.Loading

            val result = authRepository.signup(username, email, password, accessToken)

            when (result) {
                is SignupResult.Success -> {
                    updateAuthState()
                    _loginState.value = LoginState.Success
                }

                is SignupResult.Error -> {
                    _loginState.value = LoginState.Error(result.message)
                }
            }
        }
    }

    fun login(username: String, password: String) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading

            val result = authRepository.login(username, password)

            when (result) {
                is LoginResult.Success -> {
                    updateAuthState()
                    _loginState.value = LoginState.Success
                }

                is LoginResult.TotpRequired -> {
                    // authState is refreshed here even though login is not complete, so it
                    // reflects whatever the repository holds after the first step.
                    updateAuthState()
                    _loginState.value = LoginState.TwoFactorRequired
                }

                is LoginResult.Error -> {
                    _loginState.value = LoginState.Error(result.message)
                }

                is LoginResult.TotpError -> {
                    // Unlike in verifyTotpLogin, a TotpError here becomes a plain Error and
                    // totpError stays untouched.
                    _loginState.value = LoginState.Error(result.message)
                }
            }
        }
    }

    fun verifyTotpLogin(code: String) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading

            val result = authRepository.verifyTotpLogin(code)

            when (result) {
                is LoginResult.Success -> {
                    updateAuthState()
                    _loginState.value = LoginState.Success
                }

                is LoginResult.TotpError -> {
                    // Recording the message keeps AuthScreen on the code screen, and
                    // TwoFactorRequired lets the user enter another code.
                    _totpError.value = result.message
                    _loginState.value = LoginState.TwoFactorRequired
                }

                is LoginResult.Error -> {
                    // With Error and no Loading, AuthScreen leaves the code screen and shows the
                    // form chosen by authMode.
                    _loginState.value = LoginState.Error(result.message)
                }
                is LoginResult.TotpRequired -> {
                    _loginState.value = LoginState.TwoFactorRequired
                }
            }
        }
    }

    fun logout() {
        // authMode and totpError are left as they were, and only the login progress returns to
        // Idle.
        authRepository.logout()
        updateAuthState()
        _loginState.value = LoginState.Idle
    }

    private fun updateAuthState() {
        _authState.value = authRepository.getAuthState()
    }

    fun clearTotpError() {
        _totpError.value = null
    }
}
