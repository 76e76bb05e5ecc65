/*
 * Holds deserialized map-dot settings, a hex color and a size read from the "default_size" key,
 * and converts the color for Compose.
 */
package com.zalvifen.v2ray

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WorldMapDotStyle(
    val color: String = "#5B6DFF",
    @SerialName("default_size") val defaultSize: Float = 1.8f
) {
    /**
     * Falls back to a fully opaque form of the default hex when parseHexColor returns null.
     */
    val activeColor: Color
        get() = parseHexColor(color) ?: Color(0xFF5B6DFF)
}
