package com.zalvifen.v2ray.vpn

/**
 * Fallback health per connection state; Disconnecting reports IDLE, the same as Disconnected.
 */
private fun VpnConnectionState.defaultHealthState(): RuntimeHealthState = when (this) {
    VpnConnectionState.Disconnected -> RuntimeHealthState.IDLE
    VpnConnectionState.Connecting -> RuntimeHealthState.STARTING_CORE
    VpnConnectionState.Connected -> RuntimeHealthState.CONNECTED
    VpnConnectionState.Disconnecting -> RuntimeHealthState.IDLE
    VpnConnectionState.Failed -> RuntimeHealthState.FAILED
}
