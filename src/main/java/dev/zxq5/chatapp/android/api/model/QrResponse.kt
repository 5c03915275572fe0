/*
 * Serializable record whose single qr_code string maps to a matching snake_case key.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class QrResponse(
    val qr_code: String,
)
