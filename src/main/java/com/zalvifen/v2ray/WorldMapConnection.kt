/*
 * Serializable record linking two integer ids with drawing settings; any field with a default may
 * be absent from decoded input.
 */
package com.zalvifen.v2ray

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only idleOpacity uses a different serialized key, "idle_opacity", and it stays null unless the
 * input supplies it.
 */
@Serializable
internal data class WorldMapConnection(
    val from: Int,
    val to: Int,
    val opacity: Float = 0.24f,
    val width: Float = 0.86f,
    val phase: Float = 0f,
    @SerialName("idle_opacity")
    val idleOpacity: Float? = null,
    val visible: Boolean = false,
    val scan: WorldMapRouteScan = WorldMapRouteScan(),
)
