/*
 * Serializable manifest of localized region names; name() looks up a country's display name by its
 * trimmed, uppercased code and a language tag.
 */
package com.zalvifen.v2ray.data

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegionManifest(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    val version: Long = 0,
    val hash: String = "",
    val languages: List<String> = emptyList(),
    val regions: Map<String, Map<String, String>> = emptyMap(),
    val payloadHash: String = ""
) {
    fun name(countryCode: String, languageTag: String): String {
        val code = countryCode.trim().uppercase(Locale.ROOT)
        val names = regions[code].orEmpty()
        val normalizedLanguage = languageTag.toRegionLanguageTag()
        // Falls back from the exact tag to its part before the first hyphen, then "en", then the
        // code itself; for example, zh-TW tries zh-TW, then zh, then en.
        return names[normalizedLanguage] ?: names[normalizedLanguage.substringBefore("-")] ?: names["en"] ?: code
    }
}
