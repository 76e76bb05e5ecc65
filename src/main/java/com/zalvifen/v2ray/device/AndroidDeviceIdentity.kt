/*
 * Collects the Android ID, OS release and device name into a DeviceMetadata, with fixed fallbacks
 * when the platform returns nothing.
 */
package com.zalvifen.v2ray.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.zalvifen.v2ray.api.DeviceMetadata

class AndroidDeviceIdentity(
    private val context: Context,
) {
    fun metadata(languageTag: String): DeviceMetadata {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        ) ?: "android-unknown"

        // Blank manufacturer or model parts are dropped before joining with a space; if both are
        // blank the name is "Android".
        return DeviceMetadata(
            androidId,
            "Android ${Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT}",
            listOf(Build.MANUFACTURER, Build.MODEL)
                .filter { !it.isNullOrBlank() }
                .joinToString(" ")
                .ifBlank { "Android" },
            languageTag,
        )
    }
}
