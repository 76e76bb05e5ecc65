/*
 * Connects AppSettings to the VPN layer's DNS types. One function copies the six DNS fields into a
 * DnsUserOverride, and the other returns a copy with the modes set to Auto and the custom strings
 * cleared.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.vpn.DnsModeOverride
import com.zalvifen.v2ray.vpn.DnsUserOverride
import com.zalvifen.v2ray.vpn.LocalDnsOverride
import com.zalvifen.v2ray.vpn.RemoteDnsOverride

fun AppSettings.dnsUserOverride(): DnsUserOverride =
    DnsUserOverride(
        mode = dnsModeOverride,
        local = localDnsOverride,
        customLocalDns = customLocalDns,
        remote = remoteDnsOverride,
        customRemoteDns = customRemoteDns,
        extraFakeIpFilter = extraFakeIpFilter
    )

fun AppSettings.resetDnsOverrides(): AppSettings =
    copy(
        dnsModeOverride = DnsModeOverride.Auto,
        localDnsOverride = LocalDnsOverride.Auto,
        customLocalDns = "",
        remoteDnsOverride = RemoteDnsOverride.Auto,
        customRemoteDns = "",
        extraFakeIpFilter = ""
    )
