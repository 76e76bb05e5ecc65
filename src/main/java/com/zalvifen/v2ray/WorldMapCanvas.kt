/*
 * Holds serializable world-map canvas dimensions; missing keys take the defaults shown.
 */
package com.zalvifen.v2ray

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WorldMapCanvas(
    @SerialName("width_ratio") val widthRatio: Float = 1.9743f,
    @SerialName("original_width") val originalWidth: Float = 1421f,
    @SerialName("original_height") val originalHeight: Float = 720f,
) {
    /**
     * A positive widthRatio is used as is; zero or negative falls back to originalWidth /
     * originalHeight, e.g. 1421 / 720 ≈ 1.9736.
     */
    val activeAspectRatio: Float
        get() = widthRatio.takeIf { it > 0f } ?: (originalWidth / originalHeight)
}
