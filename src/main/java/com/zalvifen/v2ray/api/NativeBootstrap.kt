/*
 * Describes the startup payload the client decodes with kotlinx.serialization: version and
 * environment strings, forced-update and minimum-version fields, user and subscription data, and
 * index records for the server list, display list, core config and rules resources, plus an
 * optional signature.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits any key still decodes and takes these
 * values. Only dns_profile, rule_profile and probe_profile use snake_case wire names; the rest
 * keep their camelCase property names. The signature stays null unless the payload includes one.
 */
@Serializable
data class NativeBootstrap(
    val schemaVersion: Int = 1,
    val apiVersion: String = "v1",
    val appVersion: String = "",
    val env: String = "",
    val platform: String = "android",
    val channel: String = "prod",
    val geo: String = "GLOBAL",
    val regionProfile: String = "global",
    @SerialName("dns_profile")
    val dnsProfile: String = "",
    @SerialName("rule_profile")
    val ruleProfile: String = "",
    val runtime: String = "mihomo",
    val forceUpdate: Boolean = false,
    val minAppVersion: String = "0.0.0",
    val user: BootstrapUser = BootstrapUser(),
    val subscription: BootstrapSubscription = BootstrapSubscription(),
    val serverlist: RuntimeResourceIndex = RuntimeResourceIndex(
        endpoint = "/v1/serverlist/meta"
    ),
    val displayServerList: RuntimeResourceIndex = RuntimeResourceIndex(
        runtime = "ui",
        payloadFormat = "json",
        endpoint = "/api/v1/servers/display"
    ),
    val coreConfig: RuntimeResourceIndex = RuntimeResourceIndex(
        payloadFormat = "yaml",
        endpoint = "/api/v1/config/latest"
    ),
    val rules: RuntimeResourceIndex = RuntimeResourceIndex(
        payloadFormat = "yaml",
        endpoint = "/v1/rules/meta"
    ),
    @SerialName("probe_profile")
    val probeProfile: ProbeProfile = ProbeProfile(),
    val signature: MetaPayloadSignature? = null
)
