/*
 * Turns a decoded server-list response into one config entry per node. Nodes are read from
 * payload.wahoo.nodes and parsed one by one. Each valid node named under "proxies" gets the full
 * payload and a derived setting. The defaults let a response with missing fields still decode: the
 * payload becomes an empty object, which yields no nodes.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class MetaServerListResponse(
    val runtime: String = "mihomo",
    val payloadFormat: String = "clash-json",
    @Serializable(with = JsonValueSerializer::class)
    val payload: JsonValue = JsonValue.ObjectValue(emptyMap()),
    val versionCode: Long = 0L,
    val payloadHash: String = "",
    val signature: MetaPayloadSignature? = null,
) {
    // A node only gets the payload and a setting when it is valid and listed under "proxies".
    fun toVpnNodeConfigs(): List<VpnNodeConfig> {
        // Every parsed node yields an entry, even one with null config and setting, in the order
        // of the "nodes" array.
        return wahooNodes().map { node ->
            val payloadForNode = payload.takeIf { node.isValid && payload.hasProxy(node.name) }
            VpnNodeConfig(
                node = node,
                config = payloadForNode,
                setting = metaNodeSetting(node).takeIf { node.isValid && payload.hasProxy(node.name) },
            )
        }
    }

    private fun wahooNodes(): List<VpnNode> {
        // A missing or wrongly typed level at any step gives an empty list rather than an error.
        val root = payload as? JsonValue.ObjectValue ?: return emptyList()
        val wahoo = root.value["wahoo"] as? JsonValue.ObjectValue ?: return emptyList()
        val nodes = wahoo.value["nodes"] as? JsonValue.ArrayValue ?: return emptyList()
        // Entries that are not objects or have blank names are dropped here.
        return nodes.value.mapNotNull { it.toVpnNodeOrNull() }
    }
}
