/*
 * Bundles nodes, core config, regions, DNS, rule and probe profiles, an optional selected node id
 * and a save time into one serializable snapshot.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.ProbeProfile
import com.zalvifen.v2ray.api.VpnNodeConfig
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input that lacks a field still decodes.
 */
@Serializable
data class ActiveRuntimeConfig(
    val nodes: List<VpnNodeConfig> = emptyList(),
    val coreConfig: CoreConfigResponse = CoreConfigResponse(),
    val regions: RegionManifest = RegionManifest(),
    val dnsProfile: String = "global",
    val ruleProfile: String = "global",
    val probeProfile: ProbeProfile = ProbeProfile(),
    val selectedNodeId: Int? = null,
    val savedAtMillis: Long = 0L
)
