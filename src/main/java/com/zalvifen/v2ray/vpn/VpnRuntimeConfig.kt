/*
 * Bundles a server's name, JSON config and Xray setting with runtime, controller, routing, DNS and
 * log options into one serializable value.
 */
package com.zalvifen.v2ray.vpn

import com.zalvifen.v2ray.RoutingMode
import com.zalvifen.v2ray.api.JsonValue
import com.zalvifen.v2ray.api.XraySetting
import kotlinx.serialization.Serializable

/**
 * Only the first three fields are required; every other field has a default, so
 * kotlinx.serialization can decode input that omits them, and the controller then falls back to
 * loopback port 19090.
 */
@Serializable
data class VpnRuntimeConfig(
    val serverName: String,
    val config: JsonValue,
    val setting: XraySetting,
    val runtime: VpnRuntime = VpnRuntime.Mihomo,
    val coreConfigPayload: String = "",
    val selector: String = "Wahoo",
    val controllerAddress: String = "127.0.0.1:19090",
    val controllerSecret: String = "",
    val routingMode: RoutingMode = RoutingMode.Rule,
    val dnsProfile: DnsProfile = DnsProfile.GLOBAL,
    val dnsOverride: DnsUserOverride = DnsUserOverride(),
    val mihomoLogLevel: MihomoLogLevel = MihomoLogLevel.Error,
)
