/*
 * Serializable body carrying a username and password, both required non-null strings.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
  val username: String,
  val password: String,
)
