package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.ApiError
import com.zalvifen.v2ray.api.ProbeProfile
import com.zalvifen.v2ray.api.UserInfo
import com.zalvifen.v2ray.api.VpnNodeConfig
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.session.TokenStore

class VpnRepository(
    private val apiClient: WahooApiClient,
    private val sessionStore: TokenStore,
    private val runtimeCache: RuntimeCache? = null,
) {
    suspend fun prepareFreshLogin() {
        sessionStore.clear()
        runtimeCache?.clearAll()
    }

    // Falls back to the cached user when the API call fails for any reason other than an auth failure.
    suspend fun user(): UserInfo = withFreshSession { accessToken ->
        runCatching { apiClient.user(accessToken).also { runtimeCache?.writeUser(it) } }
            .getOrElse { error ->
                if (error is ApiError.Unauthorized) throw error
                // With no cache, the original API error propagates unchanged.
                val cache = runtimeCache ?: throw error
                // A missing cached user rethrows the API error instead of returning null.
                cache.readUser() ?: throw error
            }
    }

    suspend fun vpnNodes(ipv6Enabled: Boolean): List<VpnNodeConfig> = withFreshSession { accessToken ->
        val cachedDisplay = runtimeCache?.readDisplayServerList()
        val currentUser = runtimeCache?.readUser()
        // The tier is computed from the cached user, which is null if no cache exists or no user
        // was written.
        val tier = storageTier(currentUser)
        loadDisplayServerListFromCdn(accessToken, cachedDisplay, tier).toVpnNodeConfigs()
    }

    suspend fun displayResources(ipv6Enabled: Boolean): DisplayResources = withFreshSession { accessToken ->
        val cachedDisplay = runtimeCache?.readDisplayServerList()
        val cachedManifest = runtimeCache?.readRegionManifest()
        val currentUser = runtimeCache?.readUser()
        val tier = storageTier(currentUser)
        val artifacts = loadDisplayRuntimeArtifactsFromCdn(accessToken, cachedDisplay, tier)
        // The user here may be null, and an uncached manifest becomes a default RegionManifest.
        DisplayResources(
            user = currentUser,
            nodes = artifacts.display.toVpnNodeConfigs(),
            manifest = cachedManifest ?: RegionManifest(),
            probeProfile = ProbeProfile(),
        )
    }
}
