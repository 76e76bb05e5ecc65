/*
 * Models one displayable server entry that kotlinx.serialization reads from and writes to
 * serialized form.
 */
package com.zalvifen.v2ray.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking a key still decodes; server_count and latency_ms
 * are the serialized names of serverCount and latencyMs.
 */
@Serializable
data class PublishedDisplayServer(
    val id: String = "",
    val country: String = "",
    val region: String = "",
    val city: String = "",
    val tier: String = "",
    val features: List<String> = emptyList(),
    val ipv4: Boolean = true,
    val ipv6: Boolean = false,
    @SerialName("server_count") val serverCount: Int = 0,
    @SerialName("latency_ms") val latencyMs: Long = 0L,
    val health: String = "",
)
