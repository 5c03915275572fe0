/*
 * Serializable pair of old and new passwords for a password change.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordChangeRequest(
  val old_password: String,
  val new_password: String,
)
