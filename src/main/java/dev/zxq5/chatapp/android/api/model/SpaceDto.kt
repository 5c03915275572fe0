/*
 * Carries the same fields as Space plus the space's list of Channel objects. A missing description
 * key decodes as null instead of failing.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SpaceDto(
    val channels: List<Channel>,
    val id: Long,
    val name: String,
    val description: String? = null,
    val owner_id: Long,
    val created_at: Instant,
    val updated_at: Instant,
)
