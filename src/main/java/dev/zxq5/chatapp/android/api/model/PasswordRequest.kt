/*
 * Serializable record holding one password string, encoded under the key "password".
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRequest(
    val password: String,
)
