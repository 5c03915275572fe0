/*
 * Serializable channel record tied to a space id; description defaults to null when absent.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    val id: Long,
    val name: String,
    val description: String? = null,
    val space_id: Long,
    val created_at: Instant,
    val updated_at: Instant
)
