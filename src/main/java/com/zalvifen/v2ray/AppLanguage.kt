/*
 * Lists the languages a user can pick, each with a display label and a language tag; System has no
 * tag and follows the device.
 */
package com.zalvifen.v2ray

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
enum class AppLanguage(
    val label: String,
    val languageTag: String?,
) {
    System("System", null),
    English("English", "en"),
    SimplifiedChinese("简体中文", "zh-CN"),
    TraditionalChinese("繁體中文", "zh-TW");

    /**
     * For System on a device set to fr-FR, this returns "fr-FR".
     */
    fun requestLanguageTag(): String = languageTag ?: Locale.getDefault().toLanguageTag()
}
