/*
 * Serializable login reply whose only field is a token string.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
  val token: String,
)
