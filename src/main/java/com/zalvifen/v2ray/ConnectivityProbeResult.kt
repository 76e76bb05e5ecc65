package com.zalvifen.v2ray

import com.zalvifen.v2ray.diagnostics.ConnectionFailureCategory

/**
 * category defaults to the value derived from failureCode; passing it explicitly can make the two
 * disagree.
 */
data class ConnectivityProbeResult(
    val internetReachable: Boolean,
    val proxyReachable: Boolean,
    val dnsWorking: Boolean,
    val latencyMs: Long?,
    val targetId: String,
    val failureCode: ConnectivityFailureCode,
    val httpStatus: Int? = null,
    val category: ConnectionFailureCategory = failureCategory(failureCode)
) {
    /**
     * latencyMs and httpStatus play no part in health.
     */
    val isHealthy: Boolean
        get() = internetReachable && proxyReachable && dnsWorking && failureCode == ConnectivityFailureCode.NONE
}
