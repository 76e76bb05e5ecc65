/*
 * Serializable settings whose defaults fill absent fields: disabled, 2.4 duration, no delay, 0.46
 * opacity.
 */
package com.zalvifen.v2ray

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapRouteScan(
    val enabled: Boolean = false,
    val duration: Float = 2.4f,
    val delay: Float = 0f,
    val opacity: Float = 0.46f,
)
