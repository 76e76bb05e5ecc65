package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.DeviceMetadata
import com.zalvifen.v2ray.api.IntegrityVerifyResponse
import com.zalvifen.v2ray.api.ProbeProfile
import com.zalvifen.v2ray.api.UserInfo

class VpnRepository(
    private val runtimeCache: RuntimeCache?,
    private val deviceIdentityProvider: (String) -> DeviceMetadata,
    private val integrityReporter: (suspend (String, DeviceMetadata, String) -> IntegrityVerifyResponse)?,
    private val logger: BootstrapLogger,
) {

    private suspend fun reportIntegrity(accessToken: String, action: String, language: String = "") {
        // With no reporter configured, reporting is skipped without any log entry.
        val reporter = integrityReporter ?: return
        // Any failure, including one thrown by deviceIdentityProvider, is logged and swallowed, so
        // reporting never fails the caller.
        runCatching {
            // A blank language falls back to "en" before the device metadata is built.
            val deviceMetadata = deviceIdentityProvider(language.ifBlank { "en" })
            reporter(accessToken, deviceMetadata, action)
        }.onSuccess { response ->
            logger.info(
                event = "android_integrity_reported",
                message = "action=$action decision=${response.decision} risk=${response.risk} trusted=${response.trusted} reason=${response.reason}",
            )
        }.onFailure { error ->
            logger.warn(
                event = "android_integrity_report_failed",
                message = "action=$action",
                error = error,
            )
        }
    }

    suspend fun resetRuntimeConfig() {
        runtimeCache?.clearRuntimeConfigForReset()
    }

    suspend fun readActiveRuntimeConfig(): ActiveRuntimeConfig? = runtimeCache?.readActiveRuntimeConfig()

    suspend fun writeActiveRuntimeConfig(config: ActiveRuntimeConfig) {
        runtimeCache?.writeActiveRuntimeConfig(config)
    }

    suspend fun cachedUser(): UserInfo? = runtimeCache?.readUser()

    // Refresh after 5 minutes
    suspend fun shouldRefreshUser(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // Without a cache or a stored timestamp, a refresh is always requested.
        val lastUpdatedAt = runtimeCache?.readUserUpdatedAtMillis() ?: return true
        // Reaching the limit exactly counts as stale: updated at 1_000_000 and now 1_300_000 gives
        // true. A clock set back gives false.
        return (nowMillis - lastUpdatedAt) >= 300_000L
    }

    // Refresh after 30 minutes
    suspend fun shouldRefreshDisplay(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val lastUpdatedAt = runtimeCache?.readDisplayServerListUpdatedAtMillis() ?: return true
        return (nowMillis - lastUpdatedAt) >= 1_800_000L
    }

    // Refresh after 2 hours
    suspend fun shouldRefreshCoreConfig(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val lastUpdatedAt = runtimeCache?.readCoreConfigUpdatedAtMillis() ?: return true
        return (nowMillis - lastUpdatedAt) >= 7_200_000L
    }

    // Refresh after 2 hours
    suspend fun shouldRefreshAppUpdate(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val lastUpdatedAt = runtimeCache?.readAppUpdateManifestUpdatedAtMillis() ?: return true
        return (nowMillis - lastUpdatedAt) >= 7_200_000L
    }

    suspend fun cachedDisplayResources(): DisplayResources? {
        val cache = runtimeCache ?: return null
        // Without a cached display server list the result is null, even if user or region data is
        // cached.
        val displayServerList = cache.readDisplayServerList() ?: return null
        // User may be null, a missing region manifest becomes an empty default, and the probe
        // profile is always a new default.
        return DisplayResources(
            user = cache.readUser(),
            serverList = displayServerList.toVpnNodeConfigs(),
            regionManifest = cache.readRegionManifest() ?: RegionManifest(),
            probeProfile = ProbeProfile(),
        )
    }

}
