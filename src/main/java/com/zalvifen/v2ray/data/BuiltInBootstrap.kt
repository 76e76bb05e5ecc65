/*
 * Holds two fixed bootstrap index URLs on separate hosts.
 */
package com.zalvifen.v2ray.data

object BuiltInBootstrap {
    val urls: List<String> = listOf(
        "https://assets.bootstrap-host.example/a/index",
        "https://assets.mirror-host.example/a/index",
    )
}
