/*
 * Holds a TOTP code as a string, which keeps any leading zeros.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class TOTPSixDigitCode(val code: String)
