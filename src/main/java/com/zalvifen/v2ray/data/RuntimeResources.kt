/*
 * Bundles the user, the node list, the core config and the region manifest with the active
 * profiles and node selection into one immutable value.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.ProbeProfile
import com.zalvifen.v2ray.api.UserInfo
import com.zalvifen.v2ray.api.VpnNodeConfig

/**
 * The user may be null; the profiles default to "global", no node is selected and fallback is off
 * unless given.
 */
data class RuntimeResources(
    val user: UserInfo?,
    val nodes: List<VpnNodeConfig>,
    val coreConfig: CoreConfigResponse,
    val regions: RegionManifest,
    val dnsProfile: String = "global",
    val ruleProfile: String = "global",
    val probeProfile: ProbeProfile = ProbeProfile(),
    val selectedNodeId: Int? = null,
    val activeFallback: Boolean = false
)
