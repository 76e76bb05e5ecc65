package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.AndroidDistribution
import com.zalvifen.v2ray.api.AppUpdateManifest
import com.zalvifen.v2ray.api.AppVersionPolicy
import com.zalvifen.v2ray.api.AuthTokens
import com.zalvifen.v2ray.api.UserInfo

private const val APP_UPDATE_REFRESH_INTERVAL_MS = 2 * 60 * 60 * 1000L

internal fun AuthTokens.sameSession(other: AuthTokens): Boolean =
    accessToken == other.accessToken && refreshToken == other.refreshToken

internal fun String.hasValidEmailShape(): Boolean {
    if (isBlank() || any(Char::isWhitespace)) return false
    val at = indexOf('@')
    // Requires exactly one '@' with text on both sides: "@b.c", "a@@b.c" and "a@" all fail.
    if (at <= 0 || at != lastIndexOf('@') || at == lastIndex) return false
    val domain = substring(at + 1)
    return domain.contains('.') && domain.split('.').all { it.isNotBlank() }
}

/**
 * Null or usergroup ≤ 0 is "trial", 1 is "paid", anything above is "super".
 */
internal fun UserInfo?.storageTier(): String = when {
    this == null -> "trial"
    usergroup <= 0 -> "trial"
    usergroup == 1 -> "paid"
    else -> "super"
}

internal fun androidUpdateManifestKeys(): List<String> =
    listOf(androidDistribution().manifestKey)

private fun androidUpdateFileKeys(): List<String> =
    listOf(androidDistribution().manifestKey)

internal fun androidDistribution(): AndroidDistribution =
    AndroidDistribution.fromAppChannel("sideload")

// First non-blank update mode among the distribution's file entries, "apk" otherwise.
private fun AppUpdateManifest.preferredUpdateMode(): String {
    val mode = androidUpdateFileKeys().firstNotNullOfOrNull { key ->
        files[key]?.updateMode?.takeIf { it.isNotBlank() }
    }
    return mode
        ?: "apk"
}

internal fun AppUpdateManifest.toAppVersionPolicy(
    manifestUrl: String,
    packageName: String,
): AppVersionPolicy =
    AppVersionPolicy(
        platform = platform.ifBlank { androidUpdateManifestKeys().firstOrNull() ?: "android" },
        channel = "stable",
        url = manifestUrl,
        update = this,
        updateMode = preferredUpdateMode(),
        latestVersionCode = versionCode,
        latestVersionName = version,
        minSupportedVersionCode = minSupportedVersionCode,
        forceUpdate = forceUpdate || mandatory,
        packageName = packageName,
        releaseNotes = releaseNotes,
    )

internal fun String.localizedMessage(
    en: String,
    zhHans: String,
    zhHant: String = zhHans,
): String {
    val tag = lowercase()
    return when {
        // Traditional tags are checked before the bare "zh" prefix. Otherwise "zh-TW" would match
        // it and get simplified text.
        tag.startsWith("zh-tw") || tag.startsWith("zh-hk") || tag.startsWith("zh-hant") -> zhHant
        tag.startsWith("zh") -> zhHans
        else -> en
    }
}

internal fun String.localizedVerifyMessage(code: Int): String =
    when (code) {
        1 -> localizedMessage("The verification code is incorrect.", "验证码不正确。", "驗證碼不正確。")
        2 -> localizedMessage("The verification code has expired. Please request a new one.", "验证码已过期，请重新获取。", "驗證碼已過期，請重新取得。")
        3 -> localizedMessage("Too many attempts. Please try again later.", "尝试次数过多，请稍后再试。", "嘗試次數過多，請稍後再試。")
        4 -> localizedMessage("Verification failed. Please try again.", "验证失败，请稍后重试。", "驗證失敗，請稍後再試。")
        else -> localizedMessage("Verification failed. Please try again.", "验证失败，请稍后重试。", "驗證失敗，請稍後再試。")
    }

internal fun String.localizedDeviceLimitMessage(activeCount: Int?, limit: Int?): String {
    // The suffix appears only when both numbers are known, e.g. " 3/3".
    val counts = if (activeCount != null && limit != null) " $activeCount/$limit" else ""
    return localizedMessage(
        "Device limit reached$counts. Remove an old device and try again.",
        "当前账号设备数量已达上限$counts，请移除旧设备后再登录。",
        "目前帳號裝置數量已達上限$counts，請移除舊裝置後再登入。",
    )
}

private const val CONFIG_REFRESH_INTERVAL_MS = 2 * 60 * 60 * 1000L
private const val USER_REFRESH_INTERVAL_MS = 5 * 60 * 1000L

private const val DISPLAY_REFRESH_INTERVAL_MS = 30 * 60 * 1000L
