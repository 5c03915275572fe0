/*
 * Serializable chat message; snake_case property names are used directly as JSON keys.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Message(
  val user_id: Int,
  val display_name: String,
  val text: String,
  val timestamp: Long,
)
