package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Score fields of one bootstrap channel.
 */
@Serializable
data class BootstrapRTChannel(
    val channel: String,
    val score: Double = 0.0,
    @SerialName("success_rate") val successRate: Double = 0.0,
    @SerialName("latency_score") val latencyScore: Double = 0.0,
    @SerialName("stability_score") val stabilityScore: Double = 0.0,
    @SerialName("recent_success") val recentSuccess: Double = 0.0,
    @SerialName("blocked_score") val blockedScore: Double = 0.0,
    @SerialName("cooldown_seconds") val cooldownSeconds: Int = 0,
)
