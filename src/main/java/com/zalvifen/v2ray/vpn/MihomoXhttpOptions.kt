/*
 * xhttp transport options: path, optional host and mode, and headers whose values may be null.
 */
package com.zalvifen.v2ray.vpn

internal data class MihomoXhttpOptions(
    val path: String,
    val host: String?,
    val mode: String?,
    val headers: Map<String, String?>,
)
