/*
 * Holds shared helpers for bootstrap requests: the JSON media type, unpadded base64url encoding,
 * and an anonymous install id.
 */
package com.zalvifen.v2ray.data

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.Base64
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

internal val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

fun androidTelemetryInstallId(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        .ifBlank { "android-unknown" }
    // A null or blank ANDROID_ID hashes the fixed fallback string, so all such devices share one
    // id.
    val digest = MessageDigest.getInstance("SHA-256").digest(androidId.encodeToByteArray())
    // The 32 hex characters cover 16 of the digest's bytes; with the "anon_" prefix the id is 37
    // characters long.
    val hex = digest.joinToString("") { "%02x".format(it) }.take(32)
    return "anon_$hex"
}

internal fun base64Url(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
