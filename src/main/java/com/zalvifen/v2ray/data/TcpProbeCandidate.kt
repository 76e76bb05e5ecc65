/*
 * One probe target; the tester dials only tcp_connect entries with a nonblank host and a port in
 * 1..65535.
 */
package com.zalvifen.v2ray.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TcpProbeCandidate(
    @SerialName("probe_id") val probeId: String = "",
    val host: String = "",
    val port: Int = 0,
    val probe: String = "tcp_connect",
    val rank: Int = 0,
)
