/*
 * Reports passkey support only on Android 9 (API 28) or later, when the device has the secure lock
 * screen feature.
 */
package com.zalvifen.v2ray.auth

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

internal fun isPasskeySupported(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        return false
    }

    return context.packageManager.hasSystemFeature(
        PackageManager.FEATURE_SECURE_LOCK_SCREEN,
    )
}
