/*
 * Holds one space for kotlinx.serialization; the snake_case property names are used unchanged as
 * the serialized keys.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Space(
    val id: Long,
    val name: String,
    val description: String? = null,
    val owner_id: Long,
    val created_at: Instant,
    val updated_at: Instant,
)
