/*
 * Serializable body carrying the password and a TOTP code under snake_case keys.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class TotpDeleteRequest(
    val password  : String,
    val totp_code : String
)
