/*
 * Chooses the node to connect to. A stored selection is kept only while that node is available,
 * and in trial auto-only mode only if it is a global auto-select node. Otherwise the fallback
 * order is an available global auto-select node, then an available United States node, then any
 * available node, then null.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.api.VpnNodeConfig
import java.util.Locale

fun defaultSelectedNodeId(
    nodes: List<VpnNodeConfig>,
    selectedNodeId: Int?,
    trialAutoOnly: Boolean = false
): Int? =
    selectedNodeId?.takeIf { selectedId ->
        nodes.any { config ->
            config.node.id == selectedId &&
                config.available &&
                (!trialAutoOnly || config.isGlobalAutoSelectNode())
        }
    } ?: defaultServer(nodes)?.node?.id

fun defaultServer(nodes: List<VpnNodeConfig>): VpnNodeConfig? =
    nodes.firstOrNull { node -> node.available && node.isGlobalAutoSelectNode() }
        ?: nodes.firstOrNull { node -> node.available && node.isUnitedStatesServer() }
        ?: nodes.firstOrNull { node -> node.available }

private fun VpnNodeConfig.isUnitedStatesServer(): Boolean {
    val code = node.countryCode.uppercase(Locale.US)
    // The country code is checked first; region and name checks cover nodes whose code does not
    // match.
    if (code == "US" || code == "USA") return true

    val region = node.region.lowercase(Locale.US)
    val name = node.name.lowercase(Locale.US)
    return region == "america" ||
        region == "north america" ||
        region.contains("united states") ||
        region == "us" ||
        name.startsWith("us") ||
        name.contains("united states")
}
