package com.zalvifen.v2ray.vpn

/**
 * Addresses of the VPN interface that the service builds and the core's tun block names.
 */
object VpnRuntimeConstants {
    /** A /30 for IPv4 (client and DNS inside it) and a /126 for IPv6. */
    val interfaceAddress = VpnInterfaceAddress(
        ipv4Client = "172.19.0.1",
        ipv4Dns = "172.19.0.2",
        ipv6Client = "fdfe:dcba:9876::1",
    )

    /** IPv4 routes sent into the tunnel, as "address/prefix". */
    val routedIpv4Cidrs = listOf("0.0.0.0/0")
}
