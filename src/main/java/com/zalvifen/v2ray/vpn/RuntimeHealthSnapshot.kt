/*
 * Serializable immutable record of runtime health, pairing a state with an error, a failure
 * category and an optional probe summary.
 */
package com.zalvifen.v2ray.vpn

import com.zalvifen.v2ray.diagnostics.ConnectionFailureCategory
import kotlinx.serialization.Serializable

/**
 * Timestamps left unset default to the wall-clock time at construction or decoding.
 */
@Serializable
data class RuntimeHealthSnapshot(
    val state: RuntimeHealthState = RuntimeHealthState.IDLE,
    val error: RuntimeHealthError = RuntimeHealthError.NONE,
    val category: ConnectionFailureCategory = ConnectionFailureCategory.NONE,
    val startedAtMillis: Long = System.currentTimeMillis(),
    val lastTransitionMillis: Long = System.currentTimeMillis(),
    val probeSummary: RuntimeProbeSummary? = null
)
