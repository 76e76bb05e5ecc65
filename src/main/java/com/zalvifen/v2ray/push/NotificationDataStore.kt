/*
 * Provides one Context-scoped preferences DataStore that NotificationStore reads and writes.
 */
package com.zalvifen.v2ray.push

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.notificationDataStore by preferencesDataStore(
    name = "wahoo_notifications",
)
