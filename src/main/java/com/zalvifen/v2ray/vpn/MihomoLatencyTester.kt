package com.zalvifen.v2ray.vpn

/**
 * Keeps only letters, digits, '-', '_' and spaces, capped at 48 chars: "node#1:a" becomes
 * "node1a".
 */
internal fun String.logSafe(): String =
    filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == ' ' }.take(48)
