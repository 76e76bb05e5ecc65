/*
 * Serializable dot: x and y are required, size may be null, and alpha defaults to 0.9.
 */
package com.zalvifen.v2ray

import kotlinx.serialization.Serializable

@Serializable
internal data class WorldMapDot(
    val x: Float,
    val y: Float,
    val size: Float? = null,
    val alpha: Float = 0.9f
)
