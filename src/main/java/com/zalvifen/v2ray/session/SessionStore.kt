/*
 * Keeps the current AuthTokens as JSON under one key in encrypted shared preferences, and mirrors
 * them in a state flow that collectors observe. The flow starts from whatever the preferences hold
 * at construction. Save and clear queue the disk write with apply and then update the flow at
 * once, so readers see the new value before the write finishes.
 */
package com.zalvifen.v2ray.session

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.zalvifen.v2ray.api.AuthTokens
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class SessionStore(
    context: Context,
    private val json: Json,
) : TokenStore {
    /**
     * Preference names are encrypted deterministically with AES256-SIV so the same name can be
     * looked up again, and values are encrypted with AES256-GCM under a keystore-backed master
     * key.
     */
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        PREFERENCES_NAME,
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    /**
     * This read happens during construction, so creating the store decrypts on the calling thread.
     */
    private val tokenState = MutableStateFlow(decode(preferences.getString(KEY_TOKENS, null)))
    override val tokens: Flow<AuthTokens?> = tokenState.asStateFlow()

    override suspend fun save(tokens: AuthTokens) {
        preferences.edit()
            .putString(KEY_TOKENS, json.encodeToString(AuthTokens.serializer(), tokens))
            .apply()
        tokenState.value = tokens
    }

    override suspend fun clear() {
        preferences.edit().remove(KEY_TOKENS).apply()
        tokenState.value = null
    }

    private fun decode(encoded: String?): AuthTokens? {
        if (encoded.isNullOrBlank()) return null
        // A stored value that no longer parses yields null, so corrupt or incompatible JSON reads
        // as having no tokens instead of throwing.
        return runCatching { json.decodeFromString(AuthTokens.serializer(), encoded) }.getOrNull()
    }

    companion object {
        private const val PREFERENCES_NAME = "secure_session"
        private const val KEY_TOKENS = "tokens"
    }
}
