/*
 * Five VPN connection states; ordinals follow declaration order, Disconnected first.
 */
package com.zalvifen.v2ray.vpn

enum class VpnConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting,
    Failed,
}
