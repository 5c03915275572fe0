package dev.zxq5.chatapp.android.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.zxq5.chatapp.android.api.model.QrResponse
import dev.zxq5.chatapp.android.core.error.ApiResult
import dev.zxq5.chatapp.android.data.repository.SettingsRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each action launches its own coroutine in viewModelScope and reports back only through the
 * StateFlows below, so callers observe state and get no return value.
 */
class SettingsViewModel(
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * Starts false and stays false until fetchTotpStatus succeeds; confirmTotp and disableTotp set
     * it directly on success without refetching.
     */
    private val _is2faEnabled = MutableStateFlow(false)
    val is2faEnabled: StateFlow<Boolean> = _is2faEnabled

    /**
     * Non-null only while enrollment is in progress: fetchTotpQr sets it and a successful
     * confirmTotp clears it, while failures leave the previous QR in place.
     */
    private val _totpQr = MutableStateFlow<QrResponse?>(null)
    val totpQr: StateFlow<QrResponse?> = _totpQr

    /**
     * TOTP actions report errors here; the account actions further down use settingsError instead.
     */
    private val _totpError = MutableStateFlow<String?>(null)
    val totpError: StateFlow<String?> = _totpError

    private val _settingsError = MutableStateFlow<String?>(null)
    val settingsError: StateFlow<String?> = _settingsError

    // Per-action success flags, keyed by action name
    private val _isSuccessState = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    /**
     * Keys in use are "2fa", "password", "display_name", "username" and "delete".
     */
    val isSuccessState: StateFlow<Map<String, Boolean>> = _isSuccessState

    /**
     * The account actions call this to reset both error flows, while TOTP actions reset only
     * totpError.
     */
    fun clearMessages() {
        _settingsError.value = null
        _totpError.value = null
    }

    /**
     * Each write builds a new map from the current one, so other keys survive and the StateFlow
     * emits. Calls for the same key run independent timers: a call at 0 s and another at 2 s leave
     * the flag false from 5 s.
     */
    private fun triggerSuccess(key: String) {
        viewModelScope.launch {
            _isSuccessState.value = _isSuccessState.value + (key to true)
            delay(5000)
            _isSuccessState.value = _isSuccessState.value + (key to false)
        }
    }

    /**
     * Failures are ignored, so is2faEnabled keeps its previous value.
     */
    fun fetchTotpStatus() {
        viewModelScope.launch {
            val res = settingsRepository.getTotpStatus()
            if (res is ApiResult.Success) {
                _is2faEnabled.value = res.data.isEnabled
            }
        }
    }

    /**
     * The password goes to the repository, which returns the QR data on success.
     */
    fun fetchTotpQr(password: String) {
        viewModelScope.launch {
            _totpError.value = null
            when (val res = settingsRepository.getTotpQr(password)) {
                is ApiResult.Success -> _totpQr.value = res.data
                is ApiResult.HttpError -> _totpError.value = res.message
                is ApiResult.NetworkError -> _totpError.value = "Network error: ${res.message}"
            }
        }
    }

    /**
     * Clearing the QR on success ends enrollment, and both enable and disable share the "2fa"
     * success key.
     */
    fun confirmTotp(code: String) {
        viewModelScope.launch {
            _totpError.value = null
            when (val res = settingsRepository.confirmTotp(code)) {
                is ApiResult.Success -> {
                    _is2faEnabled.value = true
                    _totpQr.value = null
                    triggerSuccess("2fa")
                }
                is ApiResult.HttpError -> _totpError.value = res.message
                is ApiResult.NetworkError -> _totpError.value = "Network error: ${res.message}"
            }
        }
    }

    /**
     * Unlike confirmTotp, this leaves totpQr untouched.
     */
    fun disableTotp(password: String, totpCode: String) {
        viewModelScope.launch {
            _totpError.value = null
            when (val res = settingsRepository.disableTotp(password, totpCode)) {
                is ApiResult.Success -> {
                    _is2faEnabled.value = false
                    triggerSuccess("2fa")
                }
                is ApiResult.HttpError -> _totpError.value = res.message
                is ApiResult.NetworkError -> _totpError.value = "Network error: ${res.message}"
            }
        }
    }

    /**
     * HTTP errors pass their message through as is, while network errors get a "Network error: "
     * prefix.
     */
    fun changePassword(old: String, new: String) {
        viewModelScope.launch {
            clearMessages()
            when (val res = settingsRepository.changePassword(old, new)) {
                is ApiResult.Success -> triggerSuccess("password")
                is ApiResult.HttpError -> _settingsError.value = res.message
                is ApiResult.NetworkError -> _settingsError.value = "Network error: ${res.message}"
            }
        }
    }

    /**
     * The repository returns only a Boolean, so a failure shows a fixed message with no server
     * detail; a null name is passed through unchanged.
     */
    fun updateDisplayName(name: String?) {
        viewModelScope.launch {
            clearMessages()
            val success = settingsRepository.updateDisplayName(name)
            if (success) {
                triggerSuccess("display_name")
            } else {
                _settingsError.value = "Failed to update display name"
            }
        }
    }

    fun updateUsername(username: String) {
        viewModelScope.launch {
            clearMessages()
            when (val res = settingsRepository.updateUsername(username)) {
                is ApiResult.Success -> triggerSuccess("username")
                is ApiResult.HttpError -> _settingsError.value = res.message
                is ApiResult.NetworkError -> _settingsError.value = "Network error: ${res.message}"
            }
        }
    }

    /**
     * onLogout runs only on success; totpCode may be null and goes to the repository as is.
     */
    fun deleteAccount(password: String, totpCode: String?, onLogout: () -> Unit) {
        viewModelScope.launch {
            clearMessages()
            when (val res = settingsRepository.deleteAccount(password, totpCode)) {
                is ApiResult.Success -> {
                    // The "delete" flag is never reset. The 3 s wait lets the UI show it before
                    // logout, and onLogout still runs if viewModelScope is cancelled during the
                    // wait.
                    _isSuccessState.value = _isSuccessState.value + ("delete" to true)
                    withContext(NonCancellable) {
                        delay(3000)
                        onLogout()
                    }
                }
                is ApiResult.HttpError -> _settingsError.value = res.message
                is ApiResult.NetworkError -> _settingsError.value = "Network error: ${res.message}"
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread and resets none of this ViewModel's state flows.
     */
    fun logout() {
        settingsRepository.logout()
    }
}
