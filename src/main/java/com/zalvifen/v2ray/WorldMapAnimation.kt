/*
 * Holds serializable world-map animation settings; JSON keys use snake_case names, and each
 * missing key takes the default shown.
 */
package com.zalvifen.v2ray

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WorldMapAnimation(
    @SerialName("default_duration") val defaultDuration: Float = 3.4f,
    @SerialName("map_static") val mapStatic: Boolean = true,
    @SerialName("connection_scan") val connectionScan: WorldMapConnectionScan = WorldMapConnectionScan(),
)
