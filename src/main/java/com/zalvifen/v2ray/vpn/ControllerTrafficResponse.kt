/*
 * Serializable controller traffic reply. up and down default to 0, and toSample converts both
 * through bytesPerSecondToMbps.
 */
package com.zalvifen.v2ray.vpn

import kotlinx.serialization.Serializable

@Serializable
internal data class ControllerTrafficResponse(
    val up: Long = 0L,
    val down: Long = 0L
) {
    fun toSample(): MihomoTrafficSample =
        MihomoTrafficSample(
            up.bytesPerSecondToMbps(),
            down.bytesPerSecondToMbps()
        )
}
