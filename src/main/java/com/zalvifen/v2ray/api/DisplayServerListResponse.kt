/*
 * Decodes a server-list payload and flattens its groups into one VpnNodeConfig per node, in group
 * order and then node order. Defaults let missing JSON fields decode as zero, empty or null. Nodes
 * marked unavailable still produce a VpnNode, with isValid false, but their config and setting are
 * null.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class DisplayServerListResponse(
    val versionCode: Long = 0,
    val payloadHash: String = "",
    val groups: List<DisplayServerGroup> = emptyList(),
    val signature: MetaPayloadSignature? = null
) {
    /**
     * Blank fields fall back to group data: region tries node region, then group region, then
     * group name, and selector tries node selector, then group name, then the literal "Wahoo".
     */
    fun toVpnNodeConfigs(): List<VpnNodeConfig> {
        // ipv6Enabled is true whenever the node address contains a colon.
        return groups.flatMap { group ->
            group.nodes.map { node ->
                val setting = XraySetting(
                    ipv6Enabled = node.address.contains(":"),
                    dns = listOf("1.1.1.1", "8.8.8.8"),
                    serverUri = serverUri(node.address, node.port),
                    serverName = node.name.uppercase()
                )
                // A node count of zero or less becomes 1, so count -2 yields serverCount 1.
                VpnNodeConfig(
                    node = VpnNode(
                        id = node.id,
                        name = node.name,
                        countryCode = node.countryCode,
                        region = node.region.ifBlank { group.region.ifBlank { group.name } },
                        city = node.city,
                        address = node.address,
                        port = node.port,
                        protocolType = node.protocolType,
                        network = node.network,
                        groupId = node.groupId,
                        trial = node.trial,
                        isValid = node.available
                    ),
                    config = if (node.available) JsonValue.ObjectValue(emptyMap()) else null,
                    setting = setting.takeIf { node.available },
                    selector = node.selector.ifBlank { group.name.ifBlank { "Wahoo" } },
                    serverCount = node.count.takeIf { it > 0 } ?: 1,
                    latencyMs = node.latencyMs,
                    health = node.health
                )
            }
        }
    }
}
