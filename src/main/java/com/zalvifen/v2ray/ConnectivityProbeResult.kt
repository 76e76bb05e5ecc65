package com.zalvifen.v2ray

import com.zalvifen.v2ray.diagnostics.ConnectionFailureCategory

/**
 * failureCategory defaults to the value derived from failureCode; passing it explicitly can make
 * the two disagree.
 */
data class ConnectivityProbeResult(
    val isHealthy: Boolean,
    val tunReady: Boolean,
    val networkReachable: Boolean,
    val latencyMs: Long?,
    val targetId: String,
    val failureCode: ConnectivityFailureCode,
    val httpStatus: Int? = null,
    val failureCategory: ConnectionFailureCategory = failureCode.failureCategory()
)
