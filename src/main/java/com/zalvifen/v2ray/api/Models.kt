/*
 * Helpers that read the loosely typed JsonValue tree into VpnNode values and derive a connection
 * setting from a node. The field readers accept native JSON types or their string forms and fall
 * back to 0, "" or false, so a malformed node still parses unless it has no name. hasProxy matches
 * nodes to the "proxies" array by name.
 */
package com.zalvifen.v2ray.api

/**
 * The result always holds exactly one key, the manifest key for the channel's distribution.
 */
internal fun androidUpdateFileKeys(appChannel: String): List<String> = listOf(
    AndroidDistribution.fromAppChannel(appChannel).manifestKey,
)
internal fun metaNodeSetting(node: VpnNode): XraySetting = XraySetting(
    ipv6Enabled = node.address.contains(":"),
    dns = listOf("1.1.1.1", "8.8.8.8"),
    serverUri = serverUri(node.address, node.port),
    serverName = node.name.uppercase(),
)

internal fun serverUri(address: String, port: Int): String {
    return if (address.contains(":")) "[$address]:$port" else "$address:$port"
}

internal fun JsonValue.hasProxy(name: String): Boolean {
    val proxies = (this as? JsonValue.ObjectValue)
        ?.value
        ?.get("proxies") as? JsonValue.ArrayValue
        ?: return false
    // Names must match exactly, case included. Entries that are not objects, or whose name is not
    // a string, count as no match.
    return proxies.value.any { proxy ->
        (proxy as? JsonValue.ObjectValue)
            ?.value
            ?.get("name")
            ?.let { (it as? JsonValue.StringValue)?.value == name }
            ?: false
    }
}

internal fun JsonValue.toVpnNodeOrNull(): VpnNode? {
    val obj = this as? JsonValue.ObjectValue ?: return null
    return VpnNode(
        id = obj.intField("id"),
        name = obj.stringField("name").ifBlank { return null },
        countryCode = obj.stringField("countryCode"),
        region = obj.stringField("region"),
        city = obj.stringField("city"),
        address = obj.stringField("address"),
        port = obj.intField("port"),
        protocolType = obj.stringField("protocolType"),
        network = obj.stringField("network"),
        groupId = obj.intField("groupId"),
        trial = obj.boolField("trial"),
        isValid = obj.boolField("isValid"),
    )
}

private fun JsonValue.ObjectValue.stringField(name: String): String =
    (value[name] as? JsonValue.StringValue)?.value.orEmpty()

private fun JsonValue.ObjectValue.intField(name: String): Int =
    when (val field = value[name]) {
        is JsonValue.NumberValue -> field.raw.toDoubleOrNull()?.toInt() ?: 0
        is JsonValue.StringValue -> field.value.toIntOrNull() ?: 0
        else -> 0
    }

private fun JsonValue.ObjectValue.boolField(name: String): Boolean =
    when (val field = value[name]) {
        is JsonValue.BooleanValue -> field.value
        is JsonValue.StringValue -> field.value.equals("true", ignoreCase = true)
        else -> false
    }
