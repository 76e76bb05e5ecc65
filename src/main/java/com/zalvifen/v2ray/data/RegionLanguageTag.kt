/*
 * Maps a locale string to zh-Hant, zh-Hans, ja or en after swapping underscores for hyphens and
 * lowercasing. Any other zh prefix falls to zh-Hans, so "zh_TW" gives zh-Hant but "zh-SG" gives
 * zh-Hans.
 */
package com.zalvifen.v2ray.data

internal fun String.toRegionLanguageTag(): String {
    val value = trim().replace("_", "-").lowercase()
    return when {
        value.startsWith("zh-hant") || value.startsWith("zh-tw") || value.startsWith("zh-hk") -> "zh-Hant"
        value.startsWith("zh-hans") || value.startsWith("zh-cn") || value.startsWith("zh") -> "zh-Hans"
        value.startsWith("ja") -> "ja"
        else -> "en"
    }
}
