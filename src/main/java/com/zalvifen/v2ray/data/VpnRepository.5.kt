package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.ApiError
import com.zalvifen.v2ray.api.AuthTokens
import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.DisplayServerListResponse
import com.zalvifen.v2ray.api.ProbeProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class VpnRepository(
    private val runtimeCache: RuntimeCache?,
    private val tokens: Flow<AuthTokens?>,
) {

    // Falls back to the currently active resources when loading fails, except on Unauthorized.
    suspend fun runtimeResources(ipv6Enabled: Boolean): RuntimeResources {
        return try {
            withFreshSession { accessToken ->
                reportIntegrity(accessToken, "connect")
                loadRuntimeResources(accessToken, ipv6Enabled)
            }
        } catch (error: Throwable) {
            // Unauthorized is rethrown rather than masked by active resources, so callers still
            // see an invalid session.
            if (error is ApiError.Unauthorized) {
                throw error
            }
            // Any other failure, including a failed integrity report, falls back to the active
            // resources; with none available the original error propagates.
            activeRuntimeResources(error) ?: throw error
        }
    }

    private suspend fun loadRuntimeResources(accessToken: String, ipv6Enabled: Boolean): RuntimeResources {
        val cachedServerList: DisplayServerListResponse? = runtimeCache?.readDisplayServerList()
        val cachedCore: CoreConfigResponse? = runtimeCache?.readCoreConfig()
        val cachedRegions: RegionManifest? = runtimeCache?.readRegionManifest()
        val cachedUserProfile = runtimeCache?.readUser()
        val tier = storageTier(cachedUserProfile)
        val artifacts = loadRuntimeArtifacts(accessToken, tier, cachedServerList, cachedCore, cachedRegions)
        val servers = loadDisplayServerList(accessToken, cachedServerList, artifacts, tier)
        val config = loadCoreConfig(accessToken, cachedCore, artifacts, tier)
        val user = runtimeCache?.readUser()
        val nodes = servers.toVpnNodeConfigs()
        // Regions from the fresh artifacts win over the cached manifest, and an empty manifest is
        // used when neither exists.
        val profiles = artifacts?.regions ?: cachedRegions ?: RegionManifest()
        return RuntimeResources(user, nodes, config, profiles, "global", RuleProfile.GLOBAL.wireName, ProbeProfile())
    }

    private suspend fun reportIntegrityAfterLogin(language: String) {
        // Missing or blank access token skips the report silently.
        val token = tokens.first()?.accessToken?.takeIf { it.isNotBlank() } ?: return
        reportIntegrity(token, "login", language)
    }

}
