package dev.zxq5.chatapp.android.feature.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$TwoFactorLoginScreenKt` {
    /**
     * The icon has no visible text, so contentDescription gives screen readers a label.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-1646156870`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Six zeros at 30% alpha show the expected code length faintly, distinct from real input.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$1125582578`: @Composable () -> Unit = {
        Text(
            "000000",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
        )
    }
}
