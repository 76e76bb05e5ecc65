/*
 * Persists a single runtime VPN configuration as a JSON string under one key in a preferences
 * DataStore named "vpn_runtime". save overwrites that one entry, current reads the present
 * snapshot once and decodes it, and clear removes it, so at most one configuration is ever stored.
 */
package com.zalvifen.v2ray.vpn

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.vpnRuntimeDataStore by preferencesDataStore(name = "vpn_runtime")

class VpnRuntimeStore(
    context: Context,
    private val json: Json,
) {
    // The store is taken from the application context, so it is not tied to the lifetime of
    // whichever context was passed in.
    private val dataStore: DataStore<Preferences> = context.applicationContext.vpnRuntimeDataStore

    suspend fun save(config: VpnRuntimeConfig) {
        dataStore.edit { preferences ->
            preferences[CURRENT_CONFIG] = json.encodeToString(config)
        }
    }

    suspend fun current(): VpnRuntimeConfig? = dataStore.data.map { preferences ->
        val encoded = preferences[CURRENT_CONFIG] ?: return@map null
        // A stored string that no longer decodes as VpnRuntimeConfig gives null instead of
        // throwing, the same result as when nothing was saved.
        runCatching { json.decodeFromString<VpnRuntimeConfig>(encoded) }.getOrNull()
    }.first()

    suspend fun clear() {
        dataStore.edit { preferences -> preferences.remove(CURRENT_CONFIG) }
    }

    companion object {
        private val CURRENT_CONFIG = stringPreferencesKey("current_config")
    }
}
