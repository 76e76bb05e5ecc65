/*
 * The delegate keeps one DataStore per process, so every Context shares the same file.
 */
package com.zalvifen.v2ray.settings

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.appSettingsDataStore by preferencesDataStore(name = "app_settings")
