/*
 * Prepends a synthetic global auto-select entry to a node list, copying the first available node
 * under a reserved negative id and the shared selector tag. The predicate recognizes such entries,
 * or any node marked global, by its selector, country code or region.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.api.JsonValue
import com.zalvifen.v2ray.api.VpnNodeConfig
import com.zalvifen.v2ray.api.XraySetting
import kotlin.math.abs

private const val GLOBAL_AUTO_SELECTOR = "PROXY"
private const val GLOBAL_AUTO_NODE_ID = -100001

fun List<VpnNodeConfig>.withGlobalAutoSelectNode(): List<VpnNodeConfig> {
    // Returns the list unchanged when it is empty or already holds an auto-select entry, so
    // repeated calls add at most one.
    if (isEmpty() || any { it.selector.equals(GLOBAL_AUTO_SELECTOR, ignoreCase = true) }) {
        return this
    }

    val first = firstOrNull { it.available } ?: return this
    // Pick a negative id that no existing node uses
    val reservedNodeId = if (none { it.node.id == GLOBAL_AUTO_NODE_ID }) {
        GLOBAL_AUTO_NODE_ID
    } else {
        val minId = minOf { it.node.id }
        // Example: ids -100001 and 5 give minId -100001, so the new id is -100002.
        if (minId - 1 < 0) minId - 1 else -(maxOf { abs(it.node.id) } + 1)
    }
    val autoNode = first.copy(
        node = first.node.copy(
            id = reservedNodeId,
            "Auto Select",
            "GLOBAL",
            "Global",
            "",
            "",
            0
        ),
        JsonValue.ObjectValue(emptyMap()),
        setting = XraySetting(
            ipv6Enabled = first.setting?.ipv6Enabled ?: true,
            serverName = "Auto Select"
        ),
        selector = GLOBAL_AUTO_SELECTOR,
        serverCount = sumOf { it.serverCount.coerceAtLeast(1) },
        0L,
        ""
    )
    return listOf(autoNode) + this
}

fun VpnNodeConfig.isGlobalAutoSelectNode(): Boolean =
    selector.equals(GLOBAL_AUTO_SELECTOR, ignoreCase = true) ||
        selector.equals("GLOBAL", ignoreCase = true) ||
        node.countryCode.equals("GLOBAL", ignoreCase = true) ||
        node.region.equals("global", ignoreCase = true)
