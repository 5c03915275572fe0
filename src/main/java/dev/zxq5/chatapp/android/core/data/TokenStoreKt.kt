@file:JvmName("TokenStoreKt")

package dev.zxq5.chatapp.android.core.data

import android.util.Base64
import org.json.JSONObject

private const val KEY = "auth_token"

private const val TWOFA_KEY = "twofa_enabled"

fun getUserIdFromToken(token: String): Int? {
    return try {
        val parts = token.split(".")

        val payload = parts[1]
        // Restore the padding stripped from the JWT payload before decoding
        val decoded = Base64.decode(payload + "==".take((4 - payload.length % 4) % 4), Base64.URL_SAFE)
        val json = String(decoded, Charsets.UTF_8)
        val obj = JSONObject(json)

        when {
            obj.has("sub") -> obj.getInt("sub")
            obj.has("user_id") -> obj.getInt("user_id")
            else -> null
        }
    } catch (e: Exception) {
        null
    }
}

fun getScopeFromToken(token: String): String? {
    return try {
        val parts = token.split(".")

        val payload = parts[1]
        // Restore the padding stripped from the JWT payload before decoding
        val decoded = Base64.decode(payload + "==".take((4 - payload.length % 4) % 4), Base64.URL_SAFE)
        val json = String(decoded, Charsets.UTF_8)
        val obj = JSONObject(json)

        if (obj.has("scope")) obj.getString("scope") else null
    } catch (e: Exception) {
        null
    }
}
