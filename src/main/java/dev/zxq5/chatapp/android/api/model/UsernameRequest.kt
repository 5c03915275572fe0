/*
 * Request body carrying one username, serializable with kotlinx.serialization.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class UsernameRequest(val username: String)
