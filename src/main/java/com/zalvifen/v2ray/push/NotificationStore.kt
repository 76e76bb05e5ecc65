/*
 * Keeps a newest-first list of AppNotification values as one JSON string under a single
 * preferences key. Each write decodes the stored list inside a DataStore edit, transforms it and
 * re-encodes it, while the notifications flow decodes the same string on every emission.
 */
package com.zalvifen.v2ray.push

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class NotificationStore(context: Context, private val json: Json) {
    private val appContext = context.applicationContext

    val notifications: Flow<List<AppNotification>> =
        appContext.notificationDataStore.data.map { prefs -> decode(prefs[KEY_HISTORY]) }

    suspend fun add(notification: AppNotification) {
        appContext.notificationDataStore.edit { prefs ->
            // Newest first; an older entry with the same id is replaced.
            val history = listOf(notification) +
                decode(prefs[KEY_HISTORY]).filter { it.id != notification.id }
            // Trimming after prepending drops the oldest entries: with 100 stored, adding a new id
            // keeps it plus the 99 most recent.
            prefs[KEY_HISTORY] = json.encodeToString(
                ListSerializer(AppNotification.serializer()),
                history.take(MAX_HISTORY_COUNT),
            )
        }
    }

    suspend fun markRead(id: String) {
        appContext.notificationDataStore.edit { prefs ->
            val history = decode(prefs[KEY_HISTORY]).map { item ->
                if (item.id == id) item.copy(read = true) else item
            }
            // An unknown id leaves every entry unchanged, but the list is still rewritten, and no
            // trimming happens here.
            prefs[KEY_HISTORY] = json.encodeToString(ListSerializer(AppNotification.serializer()), history)
        }
    }

    suspend fun clear() {
        appContext.notificationDataStore.edit { prefs -> prefs.remove(KEY_HISTORY) }
    }

    internal fun decode(value: String?): List<AppNotification> {
        if (value.isNullOrBlank()) return emptyList()
        // Malformed JSON yields an empty list, so the next add overwrites the unreadable history.
        return runCatching {
            json.decodeFromString(ListSerializer(AppNotification.serializer()), value)
        }.getOrDefault(emptyList())
    }

    companion object {
        private const val MAX_HISTORY_COUNT = 100
        private val KEY_HISTORY = stringPreferencesKey("history")
    }
}
