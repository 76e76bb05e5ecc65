/*
 * Turns an app message into text for the current AppLanguage. A null or blank message gives the
 * caller's fallback, a known English message maps to its translated wording, and any other text
 * comes back trimmed but otherwise unchanged. The three-fallback overload first picks the fallback
 * for the language, then hands off to the single-fallback one.
 */
package com.zalvifen.v2ray

fun AppLanguage.localizedAppMessage(
    message: String?,
    fallback: String,
): String {
    // Trimming first means a message of only spaces counts as blank, and a known message still
    // matches when it has surrounding whitespace.
    val trimmedMessage = message?.trim().orEmpty()
    if (trimmedMessage.isBlank()) return fallback
    // Text with no match falls through as is, e.g. "Timeout." comes back as "Timeout.".
    return localizedKnownMessage(trimmedMessage) ?: trimmedMessage
}

fun AppLanguage.localizedAppMessage(
    message: String?,
    fallbackEn: String,
    fallbackZhHans: String,
    fallbackZhHant: String = fallbackZhHans,
): String {
    // When fallbackZhHant is not passed, it defaults to fallbackZhHans, so Traditional Chinese
    // reuses the Simplified text.
    val fallback = localized(fallbackEn, fallbackZhHans, fallbackZhHant)
    return localizedAppMessage(message, fallback)
}

/**
 * Matching is exact and case-sensitive. Four different billing failures collapse into one general
 * "not available right now" message, and null means no match.
 */
private fun AppLanguage.localizedKnownMessage(message: String): String? =
    when (message) {
        "Could not start Google Play purchase." ->
            localized("Could not start Google Play purchase.", "无法打开 Google Play 购买。", "無法開啟 Google Play 購買。")
        "Google Play purchase failed." ->
            localized("Google Play purchase failed.", "Google Play 购买失败。", "Google Play 購買失敗。")
        "Subscription is not available from Google Play.",
        "Subscription offer is not available.",
        "Google Play Billing is not available.",
        "Could not load Google Play product.",
        ->
            localized("Google Play purchase is not available right now.", "Google Play 购买暂不可用。", "Google Play 購買暫不可用。")
        "Passkey sign-in failed." ->
            localized("Passkey sign-in failed.", "通行密钥登录失败。", "通行密鑰登入失敗。")
        "No passkey was found on this device." ->
            localized("No passkey was found on this device.", "此设备上未找到通行密钥。", "此裝置上未找到通行密鑰。")
        "Passkey registration failed." ->
            localized("Passkey registration failed.", "通行密钥添加失败。", "通行密鑰新增失敗。")
        "APK installation is only available in the sideload build." ->
            localized(
                "APK installation is only available in the sideload build.",
                "只有直接安装包版本支持 APK 更新。",
                "只有直接安裝包版本支援 APK 更新。",
            )
        "Unknown app install permission is required." ->
            localized(
                "Unknown app install permission is required.",
                "需要允许安装未知应用。",
                "需要允許安裝未知 App。",
            )
        "Downloaded update file is missing." ->
            localized("Downloaded update file is missing.", "下载的更新包不存在。", "下載的更新套件不存在。")
        else -> null
    }
