/*
 * Holds the app's user settings as one immutable, serializable value with a default for every
 * field, covering routing, appearance, log level, connectivity tests, local ports and DNS
 * overrides; changes mean building a new instance, for example with copy.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.vpn.DnsModeOverride
import com.zalvifen.v2ray.vpn.LocalDnsOverride
import com.zalvifen.v2ray.vpn.MihomoLogLevel
import com.zalvifen.v2ray.vpn.MihomoLogLevelSerializer
import com.zalvifen.v2ray.vpn.RemoteDnsOverride
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization fills absent keys from these; ports and
 * timeout are Strings, so nothing here checks their format or range.
 */
@Serializable data class AppSettings(
    // Routing
    val routingMode: RoutingMode = RoutingMode.Rule,
    val vpnAlwaysOn: Boolean = true,
    val ipv6Enabled: Boolean = true,

    val appLanguage: AppLanguage = AppLanguage.System,
    val appearance: AppearanceMode = AppearanceMode.System,
    @Serializable(with = MihomoLogLevelSerializer::class)
    val logLevel: MihomoLogLevel = MihomoLogLevel.Error,

    val connectivityTestEnabled: Boolean = true,
    val connectivityTestUrl: String = "https://www.gstatic.com/generate_204",
    val connectivityTimeoutMs: String = "10000",

    val socketPort: String = "10808",
    val trafficPort: String = "49227",

    val dnsModeOverride: DnsModeOverride = DnsModeOverride.Auto,
    val localDnsOverride: LocalDnsOverride = LocalDnsOverride.Auto,
    val customLocalDns: String = "",
    val remoteDnsOverride: RemoteDnsOverride = RemoteDnsOverride.Auto,
    val customRemoteDns: String = "",
    val extraFakeIpFilter: String = "",
    val routingProfile: String = "Default",
)
