/*
 * Immutable value of five strings defaulting to empty and a Long defaulting to zero.
 */
package com.zalvifen.v2ray.debug

data class DebugDiagnosticsSnapshot(
    val bootstrap: String = "",
    val manifest: String = "",
    val mihomoLogs: String = "",
    val appLogs: String = "",
    val configYaml: String = "",
    val updatedAtMillis: Long = 0L
)
