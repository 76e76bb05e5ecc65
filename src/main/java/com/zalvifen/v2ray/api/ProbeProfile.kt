/*
 * Serializable probe settings mapping snake_case keys to fields; absent keys decode to defaults,
 * such as 600-second intervals and 3000 ms timeouts.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProbeProfile(
    val version: Int = 1,
    @SerialName("interval_seconds") val intervalSeconds: Int = 600,
    @SerialName("timeout_ms") val timeoutMs: Int = 3000,
    val targets: List<ProbeTarget> = emptyList()
)
