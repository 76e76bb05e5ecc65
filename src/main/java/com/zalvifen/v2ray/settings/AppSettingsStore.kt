/*
 * Persists AppSettings as one JSON string in the shared DataStore and exposes it as a flow that
 * emits on each stored change. A missing or unparseable value maps to default AppSettings, so
 * collectors get a usable value even on first run.
 */
package com.zalvifen.v2ray.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zalvifen.v2ray.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class AppSettingsStore(
    context: Context,
    private val json: Json,
) {
    private val dataStore: DataStore<Preferences> = context.applicationContext.appSettingsDataStore
    val settings: Flow<AppSettings> = dataStore.data.map { preferences ->
        preferences[SETTINGS]
            ?.let { encoded ->
                runCatching { json.decodeFromString(AppSettings.serializer(), encoded) }.getOrNull()
            }
            ?: AppSettings()
    }

    suspend fun save(settings: AppSettings) {
        // DataStore runs edit as an atomic read-modify-write, and the settings flow emits the new
        // value once the write commits.
        dataStore.edit { preferences ->
            preferences[SETTINGS] = json.encodeToString(AppSettings.serializer(), settings)
        }
    }

    companion object {
        /**
         * Renaming this key orphans saved settings, which would then read as defaults.
         */
        private val SETTINGS = stringPreferencesKey("settings")
    }
}
