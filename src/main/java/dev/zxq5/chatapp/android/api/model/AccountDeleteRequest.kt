/*
 * Serializable body pairing a password with a TOTP code that defaults to null when omitted.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeleteRequest(
  val password: String,
  val totp_code: String? = null,
)
