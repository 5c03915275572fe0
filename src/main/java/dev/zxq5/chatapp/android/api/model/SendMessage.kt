/*
 * Serializable record pairing an Int user_id and message text with a Long timestamp.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class SendMessage(
    val user_id: Int,
    val text: String,
    val timestamp: Long,
)
