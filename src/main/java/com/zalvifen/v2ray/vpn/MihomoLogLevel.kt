/*
 * Two core log levels, each with a wire name and a display label, serialized through
 * MihomoLogLevelSerializer.
 */
package com.zalvifen.v2ray.vpn

import kotlinx.serialization.Serializable

@Serializable(with = MihomoLogLevelSerializer::class)
enum class MihomoLogLevel(val wireName: String, val label: String) {
    Error("error", "Error"),
    Info("info", "Info"),
}
