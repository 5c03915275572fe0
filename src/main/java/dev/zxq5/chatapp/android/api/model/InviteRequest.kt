/*
 * Serializable invite payload holding a name, a maximum use count, and start and expiry instants.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class InviteRequest(
    val name: String,
    val max_uses: Int,
    val expiry_date: Instant,
    val start_date: Instant
)
