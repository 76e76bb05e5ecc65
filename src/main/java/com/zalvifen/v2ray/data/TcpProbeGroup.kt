package com.zalvifen.v2ray.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One display_id with its TCP probe candidates and the server's country/region/city.
 */
@Serializable
data class TcpProbeGroup(
    @SerialName("display_id")
    val displayId: String = "",
    val country: String = "",
    val region: String = "",
    val city: String = "",
    val candidates: List<TcpProbeCandidate> = emptyList(),
)
