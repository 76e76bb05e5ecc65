/*
 * Holds a dot-matrix world map artwork as one serializable record, and every part has a default,
 * so input missing any key still decodes.
 */
package com.zalvifen.v2ray

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only dotStyle and glowNodes are renamed, to the keys dot_style and glow_nodes; the other
 * properties keep their own names as keys.
 */
@Serializable
internal data class WorldMapDotMatrixArtwork(
    val canvas: WorldMapCanvas = WorldMapCanvas(),
    @SerialName("dot_style") val dotStyle: WorldMapDotStyle = WorldMapDotStyle(),
    val dots: List<WorldMapDot> = emptyList(),
    @SerialName("glow_nodes") val glowNodes: List<WorldMapGlowNode> = emptyList(),
    val connections: List<WorldMapConnection> = emptyList(),
    val map: WorldMapLayer = WorldMapLayer(),
    val animation: WorldMapAnimation = WorldMapAnimation()
)
