/*
 * Holds a VPN interface's IPv4 client, IPv4 DNS and IPv6 client addresses as strings.
 */
package com.zalvifen.v2ray.vpn

data class VpnInterfaceAddress(
    val ipv4Client: String,
    val ipv4Dns: String,
    val ipv6Client: String
)
