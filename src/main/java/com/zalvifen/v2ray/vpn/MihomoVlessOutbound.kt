/*
 * Settings for one VLESS outbound: server, port, identity, transport, TLS-related values, optional
 * short ID and xhttp options.
 */
package com.zalvifen.v2ray.vpn

internal data class MihomoVlessOutbound(
    val server: String,
    val port: Int,
    val uuid: String,
    val encryption: String,
    val flow: String?,
    val network: String,
    val serverName: String,
    val fingerprint: String,
    val publicKey: String,
    val shortId: String?,
    val xhttp: MihomoXhttpOptions?,
)
