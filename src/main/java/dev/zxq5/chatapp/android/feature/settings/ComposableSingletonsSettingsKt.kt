/*
 * Holds fixed composable lambdas for the settings screen: a title, a back-arrow icon, text-field
 * labels and button contents, each created once and stored as a field. Callers pass these shared
 * instances into slots instead of writing the lambda inline. Lambdas typed with a RowScope
 * receiver fit row-based slots such as button content, and the others fit plain composable slots.
 * Only the title and icon read the Material theme; the rest are plain text.
 */
@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")

package dev.zxq5.chatapp.android.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsKt {
    /**
     * JvmField exposes the lambda as a plain static field with no getter, so each read returns the
     * same stored instance.
     */
    @JvmField
    internal val lambda_488536399: @Composable () -> Unit = {
        Text(
            text = "settings",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * The content description gives screen readers a name for the arrow, since the icon has no
     * visible text.
     */
    @JvmField
    internal val lambda_1374467984: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    @JvmField
    internal val lambda_1157611754: @Composable () -> Unit = {
        Text("old password")
    }

    @JvmField
    internal val lambda_537017747: @Composable () -> Unit = {
        Text("new password")
    }

    @JvmField
    internal val lambda_92075852: @Composable () -> Unit = {
        Text("confirm password to setup")
    }

    @JvmField
    internal val lambda_772674402: @Composable RowScope.() -> Unit = {
        Text("get qr code")
    }

    @JvmField
    internal val lambda_1619258024: @Composable () -> Unit = {
        Text("password")
    }

    @JvmField
    internal val lambda_215753599: @Composable () -> Unit = {
        Text("2fa code")
    }

    @JvmField
    internal val lambda_697448794: @Composable RowScope.() -> Unit = {
        Text("delete account")
    }

    /**
     * This repeats the earlier password label as a separate instance, so each use site keeps its
     * own field.
     */
    @JvmField
    internal val lambda_965414969: @Composable () -> Unit = {
        Text("password")
    }

    @JvmField
    internal val lambda_404561868: @Composable () -> Unit = {
        Text("2fa code")
    }

    @JvmField
    internal val lambda_2039656755: @Composable RowScope.() -> Unit = {
        Text("cancel")
    }

    @JvmField
    internal val lambda_136223786: @Composable RowScope.() -> Unit = {
        Text("logout")
    }

    /**
     * Six zeros show the expected length and digit form of the code.
     */
    @JvmField
    internal val lambda_2006009653: @Composable () -> Unit = {
        Text("000000")
    }

    @JvmField
    internal val lambda_38215006: @Composable RowScope.() -> Unit = {
        Text("confirm code")
    }
}
