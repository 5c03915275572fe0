/*
 * Chooses the view model from the runtime type of the repository given to the constructor and
 * ignores the class that was asked for, so one factory serves one repository.
 */
package dev.zxq5.chatapp.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import dev.zxq5.chatapp.android.data.repository.AuthRepository
import dev.zxq5.chatapp.android.data.repository.ChatRepository
import dev.zxq5.chatapp.android.data.repository.SettingsRepository
import dev.zxq5.chatapp.android.feature.auth.AuthViewModel
import dev.zxq5.chatapp.android.feature.chat.ChatViewModel
import dev.zxq5.chatapp.android.feature.settings.SettingsViewModel

/** Builds the view model that belongs to the repository it is given. */
class ViewModelFactory(private val repository: Any) : ViewModelProvider.Factory {
    /**
     * The cast only checks that the result is a ViewModel, so asking for a class that doesn't
     * match the repository is not caught here. Any other repository type throws
     * IllegalArgumentException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (repository) {
        is AuthRepository -> AuthViewModel(repository)
        is ChatRepository -> ChatViewModel(repository)
        is SettingsRepository -> SettingsViewModel(repository)
        else -> throw IllegalArgumentException("No view model for ${repository::class.java.name}")
    } as T
}
