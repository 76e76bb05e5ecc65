/*
 * Bundles a display server list with a TCP probe list, defaulting to a freshly constructed one.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.DisplayServerListResponse

data class DisplayRuntimeArtifacts(
    val display: DisplayServerListResponse,
    val tcpProbeList: TcpProbeList = TcpProbeList(),
)
