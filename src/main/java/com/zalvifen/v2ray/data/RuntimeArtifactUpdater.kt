/*
 * Declares three suspending syncs that share token, engine, platform and tier arguments; only sync
 * returns the full RuntimeArtifacts bundle.
 */
package com.zalvifen.v2ray.data

interface RuntimeArtifactUpdater {
    suspend fun sync(accessToken: String, engine: String, platform: String, tier: String): RuntimeArtifacts

    suspend fun syncDisplayAndProbe(accessToken: String, engine: String, platform: String, tier: String): DisplayRuntimeArtifacts

    suspend fun syncDisplayAndProbeFromCdn(accessToken: String, engine: String, platform: String, tier: String): DisplayRuntimeArtifacts
}
