/*
 * Signup request body; kotlinx serialization uses property names, like access_token, as keys.
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.Serializable

@Serializable
data class SignupRequest(
    val username: String,
    val password: String,
    val email: String,
    val access_token: String
)
