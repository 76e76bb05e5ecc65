/*
 * Serializable latency record for one selector; every field has an empty or zero default, so
 * absent fields still decode.
 */
package com.zalvifen.v2ray.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerLatencySummary(
    val selector: String = "",
    val lastLatency: Long = 0L,
    val updatedAtMillis: Long = 0L,
    val cooldownUntilMillis: Long = 0L
)
