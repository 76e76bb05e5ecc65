/*
 * Groups display list, core config, region manifest and TCP probe list, which defaults to
 * TcpProbeList().
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.DisplayServerListResponse

data class RuntimeArtifacts(
    val display: DisplayServerListResponse,
    val config: CoreConfigResponse,
    val regions: RegionManifest,
    val tcpProbeList: TcpProbeList = TcpProbeList(),
)
