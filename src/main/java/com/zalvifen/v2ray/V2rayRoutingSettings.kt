/*
 * Rewrites a V2Ray JSON config so that, outside rule-based routing, all TCP and UDP traffic goes
 * to one outbound. The config is converted to a kotlinx JsonObject, its routing section is rebuilt
 * around a single catch-all field rule whose target tag is picked from the outbounds array, and
 * the result is converted back to the API's JsonValue.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.api.JsonValue
import com.zalvifen.v2ray.api.toJsonElement
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Applies the chosen [RoutingMode] to a populated V2Ray config. */
fun AppSettings.applyRoutingTo(config: JsonValue): JsonValue {
    // Rule mode keeps the config's own routing untouched.
    if (routingMode == RoutingMode.Rule) return config
    // A root that is not a JSON object is returned unchanged.
    val root = config.toJsonElement() as? JsonObject ?: return config

    val merged = root.toMutableMap()
    merged["routing"] = buildGlobalRouting(root)
    return JsonObject(merged).toJsonValue()
}

/** Route everything through the configured main (proxy) outbound. */
private fun buildGlobalRouting(root: JsonObject): JsonObject {
    val existingRouting = root["routing"] as? JsonObject ?: JsonObject(emptyMap())
    val routing = existingRouting.toMutableMap()

    // An existing domainStrategy is kept; AsIs is only a default.
    routing["domainStrategy"] = routing["domainStrategy"] ?: JsonPrimitive("AsIs")
    // Any existing rules are discarded, so this one rule catches all traffic.
    routing["rules"] = JsonArray(listOf(globalProxyRule(proxyOutboundTag(root["outbounds"]))))

    return JsonObject(routing)
}

private fun globalProxyRule(proxyTag: String): JsonObject = JsonObject(
    mapOf(
        "type" to JsonPrimitive("field"),
        "network" to JsonPrimitive("tcp,udp"),
        "outboundTag" to JsonPrimitive(proxyTag),
    ),
)

private fun proxyOutboundTag(outbounds: JsonElement?): String {
    val array = outbounds as? JsonArray ?: return "proxy"

    // An outbound tagged exactly "proxy" wins. Otherwise the first tagged object is taken whose
    // tag is not direct, block or dns-out and whose protocol is not freedom, blackhole or dns.
    // Example: [{tag direct, freedom}, {tag vmess-1, vmess}] yields vmess-1. If nothing matches,
    // the result is "proxy".
    return firstObjectTag(array, "proxy")
        ?: array
            .firstNotNullOfOrNull { element ->
                val obj = element as? JsonObject ?: return@firstNotNullOfOrNull null
                val tag = obj.stringField("tag") ?: return@firstNotNullOfOrNull null
                val protocol = obj.stringField("protocol").orEmpty()

                if (tag !in setOf("direct", "block", "dns-out") && protocol !in setOf("freedom", "blackhole", "dns")) {
                    tag
                } else {
                    null
                }
            }
        ?: "proxy"
}

private fun firstObjectTag(array: JsonArray, tag: String): String? = array.firstNotNullOfOrNull {
    val obj = it as? JsonObject ?: return@firstNotNullOfOrNull null
    obj.stringField("tag")?.takeIf { value -> value == tag }
}

/**
 * A JSON null field gives null, while an object or array field makes jsonPrimitive throw.
 */
private fun JsonObject.stringField(name: String): String? = get(name)?.jsonPrimitive?.contentOrNull

/** Converts a kotlinx.serialization [JsonElement] into the API's [JsonValue]. */
private fun JsonElement.toJsonValue(): JsonValue = when (this) {
    is JsonNull -> JsonValue.Null
    is JsonPrimitive -> when {
        // Quoted values stay strings even when they look numeric. Unquoted ones become booleans
        // first, then numbers that keep their original text, so 443 becomes NumberValue("443").
        isString -> JsonValue.StringValue(content)
        booleanOrNull != null -> JsonValue.BooleanValue(booleanOrNull!!)
        content.toDoubleOrNull() != null -> JsonValue.NumberValue(content)
        else -> JsonValue.StringValue(content)
    }
    is JsonArray -> JsonValue.ArrayValue(map { it.toJsonValue() })
    is JsonObject -> JsonValue.ObjectValue(mapValues { it.value.toJsonValue() })
}

/** Case-insensitive "true"/"false" parsing of the primitive's content. */
private val JsonPrimitive.booleanOrNull: Boolean?
    get() = when (content.lowercase(Locale.ROOT)) {
        "true" -> true
        "false" -> false
        else -> null
    }
