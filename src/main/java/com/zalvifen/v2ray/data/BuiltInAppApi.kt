/*
 * Holds one fixed base URL for the built-in app API.
 */
package com.zalvifen.v2ray.data

object BuiltInAppApi {
    val urls: List<String> = listOf(
        "https://v3.app-host.example",
    )
}
