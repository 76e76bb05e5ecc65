/*
 * Bundles VPN and proxy settings into one immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input with missing keys falls back to these values.
 */
@Serializable
data class XraySetting(
    val hideVPNIcon: Boolean = false,
    val ipv6Enabled: Boolean = true,
    val vpnAlwaysOn: Boolean = false,
    val socketPort: Int = 10808,
    val trafficPort: Int = 10809,
    val dns: List<String> = emptyList(),
    val serverUri: String = "",
    val serverName: String = "",
    val locale: String = "en"
)
