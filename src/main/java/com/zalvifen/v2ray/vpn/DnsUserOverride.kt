/*
 * Holds a user's DNS choices as one serializable value; every field has a default, so missing
 * fields decode to Auto or blank.
 */
package com.zalvifen.v2ray.vpn

import kotlinx.serialization.Serializable

@Serializable
data class DnsUserOverride(
    val mode: DnsModeOverride = DnsModeOverride.Auto,
    val local: LocalDnsOverride = LocalDnsOverride.Auto,
    val customLocalDns: String = "",
    val remote: RemoteDnsOverride = RemoteDnsOverride.Auto,
    val customRemoteDns: String = "",
    val extraFakeIpFilter: String = "",
)
