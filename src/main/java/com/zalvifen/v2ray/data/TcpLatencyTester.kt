package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.VpnNodeConfig
import java.util.Locale

/**
 * City takes precedence over country; with neither set, the selector itself becomes the ID.
 */
fun VpnNodeConfig.probeDisplayId(): String {
    return if (node.city.isNotBlank()) {
        "${node.countryCode}:${node.city}".normalizedProbeId()
    } else if (node.countryCode.isNotBlank()) {
        "${node.countryCode}:fastest".normalizedProbeId()
    } else {
        selector.normalizedProbeId()
    }
}

fun VpnNodeConfig.isCountryAggregateSelection(): Boolean {
    return selector.equals(node.countryCode, ignoreCase = true)
}

private fun String.normalizedProbeId(): String {
    // For example, "US:New York" becomes "us_new-york"; only colons and spaces are replaced.
    return trim().lowercase(Locale.ROOT).replace(':', '_').replace(' ', '-')
}

private fun Long?.orZero(): Long = this ?: 0L
