/*
 * Pairs a connection state with an optional message and health snapshot.
 */
package com.zalvifen.v2ray.vpn

data class VpnRuntimeStatus(
    val state: VpnConnectionState,
    val message: String? = null,
    val health: RuntimeHealthSnapshot? = null
)
