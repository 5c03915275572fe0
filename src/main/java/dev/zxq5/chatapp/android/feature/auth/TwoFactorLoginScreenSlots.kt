/*
 * Supplies the two fixed pieces of the code screen: a back arrow for its IconButton and a faint
 * placeholder inside the code field. Both are held in an object, so each recomposition passes the
 * same lambda.
 */
package dev.zxq5.chatapp.android.feature.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The back arrow is an AutoMirrored icon, so it points the other way in right-to-left layouts.
 */
object TwoFactorLoginScreenSlots {
    /**
     * The icon has no visible text, so contentDescription gives screen readers a label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Six zeros at 30% alpha show the expected code length faintly, distinct from real input.
     */
    internal val codePlaceholder: @Composable () -> Unit = {
        Text(
            "000000",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
        )
    }
}
