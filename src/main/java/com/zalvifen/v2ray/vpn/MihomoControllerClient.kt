package com.zalvifen.v2ray.vpn

import java.util.Locale

// Candidates mentioning IPv6 first, then by the first number in the name, then by name.
internal fun proxyCandidateComparator(): Comparator<String> =
    compareBy<String> { !it.contains("ipv6", ignoreCase = true) }
        .thenBy { proxyNumber(it) ?: Int.MAX_VALUE }
        .thenBy { it.lowercase(Locale.ROOT) }

/**
 * Names without digits, or too large for Int, give null and sort last.
 */
private fun proxyNumber(value: String): Int? =
    Regex("\\d+").find(value)?.value?.toIntOrNull()

internal fun String.logSafe(): String =
    filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == ' ' }.take(48)

/**
 * Negative rates count as zero; 125,000 bytes/s gives 1.0 Mbps.
 */
internal fun Long.bytesPerSecondToMbps(): Double =
    coerceAtLeast(0) * 8.0 / 1_000_000.0
