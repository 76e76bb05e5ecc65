/*
 * Lists the VPN runtimes; Mihomo is the only one.
 */
package com.zalvifen.v2ray.vpn

enum class VpnRuntime {
    Mihomo
}
