/*
 * Serializable per-selector record holding a latency and two millisecond timestamps, every field
 * defaulting to blank or zero.
 */
package com.zalvifen.v2ray.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerUrlTestSummary(
    val selector: String = "",
    val lastLatency: Long = 0,
    val updatedAtMillis: Long = 0,
    val cooldownUntilMillis: Long = 0,
)
