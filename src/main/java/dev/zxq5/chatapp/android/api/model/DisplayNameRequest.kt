/*
 * Serializable body with one required display name field whose value may be null.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class DisplayNameRequest(
  val display_name: String?,
)
