/*
 * Serializable float range whose valueAt interpolates linearly from min to max, clamping wave to
 * 0..1 first.
 */
package com.zalvifen.v2ray

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapRange(val min: Float = 0f, val max: Float = 1f) {
    fun valueAt(wave: Float) = min + (max - min) * wave.coerceIn(0f, 1f)
}
