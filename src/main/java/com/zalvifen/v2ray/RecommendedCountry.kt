package com.zalvifen.v2ray

import com.zalvifen.v2ray.api.VpnNodeConfig

import java.util.Locale

internal data class RecommendedCountry(
    val countryCode: String,
    val displayCode: String,
    val nodeId: Int?,
    val globalAutoSelect: Boolean = false,
) {
    /**
     * The auto-select entry always uses this fixed key, whatever its countryCode.
     */
    val key: String = if (globalAutoSelect) "global-auto-select" else countryCode

    fun displayName(language: AppLanguage): String =
        if (globalAutoSelect) {
            language.localized("Auto Select", "自动选择", "自動選擇")
        } else {
            // setRegion throws for a code that is not two letters or three digits. An empty code
            // clears the region, so a blank name falls back to displayCode.
            Locale.Builder()
                .setRegion(countryCode)
                .build()
                .getDisplayCountry(Locale.forLanguageTag(language.requestLanguageTag()))
                .ifBlank { displayCode }
        }

    /**
     * A null node never matches.
     */
    fun matches(node: VpnNodeConfig?): Boolean =
        if (globalAutoSelect) {
            node?.isGlobalAutoSelectNode() == true
        } else {
            node?.node?.countryCode?.equals(countryCode, ignoreCase = true) == true
        }
}
