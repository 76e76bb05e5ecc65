package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/**
 * Full runtime node payload. This includes the node, an optional xray-core config and optional settings.
 */
@Serializable
data class VpnNodeConfig(
    val node: VpnNode,
    val config: @Serializable(with = JsonValueSerializer::class) JsonValue? = null,
    val setting: XraySetting? = null,
    val selector: String = "Wahoo",
    val serverCount: Int = 1,
    val latencyMs: Long = 0,
    val health: String = ""
) {
    /**
     * Recomputed from the node on every read and has no backing field, so it is never serialized.
     */
    val available: Boolean get() = node.isValid
}
