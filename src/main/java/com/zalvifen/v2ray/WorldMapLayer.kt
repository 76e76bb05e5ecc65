/*
 * Serializable map-layer settings whose absent fields decode to their defaults.
 */
package com.zalvifen.v2ray

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapLayer(
    val opacity: Float = 0.92f,
    val animated: Boolean = false
)
