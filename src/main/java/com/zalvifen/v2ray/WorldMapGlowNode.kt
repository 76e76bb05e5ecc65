/*
 * Describes one serializable glow point on the world map; input must supply x and y, since only
 * the other fields have defaults.
 */
package com.zalvifen.v2ray

import kotlinx.serialization.Serializable

@Serializable
internal data class WorldMapGlowNode(
    val id: String = "",
    val role: String? = null,
    val tier: String? = null,
    val x: Float,
    val y: Float,
    val radius: Float = 10f,
    val animated: Boolean = false,
    val core: Boolean = false,
    val pulse: WorldMapPulse = WorldMapPulse()
)
