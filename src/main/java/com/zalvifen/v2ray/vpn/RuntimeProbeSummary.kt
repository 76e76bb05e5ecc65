/*
 * Serializable probe result whose fields all have defaults, so absent keys decode as false, empty,
 * null or zero.
 */
package com.zalvifen.v2ray.vpn

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeProbeSummary(
    val internetReachable: Boolean = false,
    val proxyReachable: Boolean = false,
    val dnsWorking: Boolean = false,
    val latencyMs: Long? = null,
    val targetId: String = "",
    val failureCode: String = "",
    val testedAtMillis: Long = 0L,
)
