/*
 * Holds one server entry as a serializable value, with flat fields for location, endpoint,
 * protocol and status, for decoding and encoding through kotlinx.serialization.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any key; latencyMs is read
 * from and written to the key latency_ms.
 */
@Serializable
data class DisplayServerNode(
    val id: Int = 0,
    val name: String = "",
    val countryCode: String = "",
    val region: String = "",
    val city: String = "",
    val count: Int = 0,
    val address: String = "",
    val port: Int = 0,
    val protocolType: String = "",
    val network: String = "",
    val groupId: Int = 0,
    val trial: Boolean = false,
    val available: Boolean = false,
    val configId: String = "",
    val selector: String = "Wahoo",
    @SerialName("latency_ms") val latencyMs: Long = 0L,
    val health: String = ""
)
