/*
 * Holds the core's DNS settings: general and proxy-server nameserver lists, an enhanced mode
 * defaulting to "fake-ip", and a fake-IP filter list.
 */
package com.zalvifen.v2ray.vpn

data class MihomoDnsConfig(
    val nameservers: List<String>,
    val proxyServerNameservers: List<String>,
    val enhancedMode: String = "fake-ip",
    val fakeIpFilter: List<String> = CommonFakeIpFilter,
)
