/*
 * Keeps the sign-up link text of the login screen as a fixed composable, small and in the muted
 * onSurfaceVariant colour, so it reads as secondary to the login button.
 */
package dev.zxq5.chatapp.android.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One shared lambda instance, reused wherever this row content appears.
 */
object LoginScreenSlots {
    internal val signupLink: @Composable RowScope.() -> Unit = {
        Text(
            "no account? sign up",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
