/*
 * Groups an optional user, the VPN node list, the region manifest and a probe profile that
 * defaults to ProbeProfile().
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.ProbeProfile
import com.zalvifen.v2ray.api.UserInfo
import com.zalvifen.v2ray.api.VpnNodeConfig

data class DisplayResources(
    val user: UserInfo?,
    val nodes: List<VpnNodeConfig>,
    val regions: RegionManifest,
    val probeProfile: ProbeProfile = ProbeProfile(),
)
