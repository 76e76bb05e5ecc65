/*
 * Update channel index URLs. The urls list holds only the stable channel, not dev.
 */
package com.zalvifen.v2ray.update

internal object BuiltInAppUpdateManifests {
    const val DEV_CHANNEL_URL = "https://update.vendor.example/dev/index"
    const val STABLE_CHANNEL_URL = "https://update.vendor.example/stable/index"

    val urls: List<String> = listOf(STABLE_CHANNEL_URL)
}
