/*
 * Holds the sign-up screen's link back to login as a fixed composable, in the same small muted
 * text style as the login screen's sign-up link.
 */
package dev.zxq5.chatapp.android.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One shared lambda instance; the RowScope receiver lets it sit inside a row.
 */
object SignupScreenSlots {
    internal val loginLink: @Composable RowScope.() -> Unit = {
        Text(
            "have account? login",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
