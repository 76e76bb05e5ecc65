/*
 * Carries a sync report as a kotlinx.serialization payload, mapping snake_case wire keys onto
 * camelCase properties.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only stage is required; missing keys decode to empty strings, false or zero.
 */
@Serializable
data class SyncReportRequest(
    val stage: String,
    val state: String = "",
    @SerialName("error_code")
    val errorCode: String = "",
    val success: Boolean = false,
    @SerialName("latency_ms")
    val latencyMs: Long = 0,
    @SerialName("target_id")
    val targetId: String = "",
    @SerialName("region_profile")
    val regionProfile: String = "",
    @SerialName("dns_profile")
    val dnsProfile: String = "",
    @SerialName("rule_profile")
    val ruleProfile: String = "",
    @SerialName("failure_reason")
    val failureReason: String = ""
)
