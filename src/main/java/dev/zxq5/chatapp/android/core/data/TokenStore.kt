/*
 * Keeps an auth token and a two-factor flag in encrypted shared preferences, and reads claims from
 * a token's Base64url payload segment. Every TokenStore call reopens the preferences through
 * prefs(), so nothing is cached beyond the application context. getUserId chains get() into
 * getUserIdFromToken, and clear drops both keys together.
 */
package dev.zxq5.chatapp.android.core.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

private const val TOKEN_KEY = "auth_token"

private const val TWOFA_KEY = "twofa_enabled"

class TokenStore(appContext: Context) {

    private val context = appContext.applicationContext

    /**
     * Built anew on every call; all reads and writes go through it.
     */
    private fun prefs(): SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "secure_prefs",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun save(token: String) {
        prefs().edit { putString(TOKEN_KEY, token) }
    }

    fun get(): String? = prefs().getString(TOKEN_KEY, null)

    fun save2faEnabled(enabled: Boolean) {
        prefs().edit { putBoolean(TWOFA_KEY, enabled) }
    }

    /**
     * False when the flag was never saved or has been cleared.
     */
    fun is2faEnabled(): Boolean =
        prefs().getBoolean(TWOFA_KEY, false)

    fun clear() {
        prefs().edit { remove(TOKEN_KEY).remove(TWOFA_KEY) }
    }

    /**
     * Null when no token is stored or its payload has no usable id.
     */
    fun getUserId(): Int? {
        return get()?.let { getUserIdFromToken(it) }
    }
}

/**
 * The payload is the second dot-separated part; for a payload of length 22 the padding is (4 - 2)
 * % 4 = 2, so "==" is appended. "sub" wins over "user_id"; any failure, such as a missing part,
 * bad Base64 or non-JSON, yields null.
 */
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

/**
 * Decodes the same way as getUserIdFromToken; null when scope is absent or decoding fails.
 */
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
