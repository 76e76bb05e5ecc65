/*
 * Holds serializable scan settings: an on/off flag, two opacity levels and a duration, each with a
 * default.
 */
package com.zalvifen.v2ray

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys left out of the input take the defaults shown, and the two opacities are read from
 * snake_case keys.
 */
@Serializable
internal data class WorldMapConnectionScan(
    val enabled: Boolean = false,
    @SerialName("idle_opacity") val idleOpacity: Float = 0.04f,
    @SerialName("active_opacity") val activeOpacity: Float = 0.42f,
    val duration: Float = 1.8f
)
