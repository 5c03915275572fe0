package dev.zxq5.chatapp.android.core.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(appContext: Context) {

    private val context = appContext.applicationContext

    private fun prefs(): SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "secure_prefs",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun save(token: String) {
        prefs().edit { putString("auth_token", token) }
    }

    fun get(): String? = prefs().getString("auth_token", null)

    fun save2faEnabled(enabled: Boolean) {
        prefs().edit { putBoolean("twofa_enabled", enabled) }
    }

    fun is2faEnabled(): Boolean =
        prefs().getBoolean("twofa_enabled", false)

    fun clear() {
        prefs().edit { remove("auth_token").remove("twofa_enabled") }
    }

    fun getUserId(): Int? {
        return get()?.let { getUserIdFromToken(it) }
    }
}
