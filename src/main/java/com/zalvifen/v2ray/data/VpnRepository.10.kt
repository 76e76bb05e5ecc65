package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.ApiError
import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.DisplayServerListResponse
import com.zalvifen.v2ray.diagnostics.ConnectionFailureCategory
import com.zalvifen.v2ray.diagnostics.ConnectionFailureException
import com.zalvifen.v2ray.diagnostics.connectionFailureCategory
import com.zalvifen.v2ray.diagnostics.connectionFailureStage

class VpnRepository(
    private val apiClient: ApiClient,
    private val runtimeCache: RuntimeCache? = null,
    private val artifactUpdateManager: RuntimeArtifactUpdater? = null,
    private val tcpProbeClient: TcpProbeClient? = null,
    private val udpProbeClient: UdpProbeClient? = null,
    private val selectionHistoryStore: SelectionHistoryStore? = null,
    private val logger: BootstrapLogger = AndroidBootstrapLogger,
    private val connectPlanner: ConnectPlanner = ConnectPlanner(),
) {
    private suspend fun loadDisplayServerListFromCdn(
        accessToken: String,
        cached: DisplayServerListResponse?,
        tier: String,
    ): DisplayServerListResponse {
        return loadDisplayRuntimeArtifactsFromCdn(accessToken, cached, tier).display
    }

    private suspend fun loadDisplayRuntimeArtifactsFromCdn(
        accessToken: String,
        cachedDisplayList: DisplayServerListResponse?,
        tier: String,
    ): DisplayRuntimeArtifacts {
        return artifactUpdateManager?.let {
            runCatching {
                it.syncDisplayAndProbeFromCdn(accessToken, "mihomo", "android", tier)
            }.getOrElse { error ->
                if (error is ApiError.Unauthorized || cachedDisplayList == null) {
                    throw error
                }
                DisplayRuntimeArtifacts(
                    display = cachedDisplayList,
                    probeList = runtimeCache?.readTcpProbeList() ?: TcpProbeList(),
                )
            }
        } ?: run {
            // No manager and no cache throws IllegalStateException.
            val display = cachedDisplayList ?: error("Display artifact manager is not configured.")
            DisplayRuntimeArtifacts(
                display = display,
                probeList = runtimeCache?.readTcpProbeList() ?: TcpProbeList(),
            )
        }
    }

    private suspend fun loadCoreConfig(
        accessToken: String,
        cached: CoreConfigResponse?,
        artifacts: RuntimeArtifacts?,
        tier: String,
    ): CoreConfigResponse {
        // Config from artifacts already loaded wins, so no second sync runs.
        return artifacts?.config
            ?: artifactUpdateManager?.let {
                runCatching {
                    it.sync(accessToken, "mihomo", "android", tier).config
                }.getOrElse { error ->
                    if (error is ApiError.Unauthorized || cached == null) {
                        throw error
                    }
                    cached
                }
            } ?: run {
                if (cached != null) cached else error("Config artifact manager is not configured.")
            }
    }

    private suspend fun loadRuntimeArtifacts(
        accessToken: String,
        tier: String,
        cachedDisplayList: DisplayServerListResponse?,
        cachedCoreConfig: CoreConfigResponse?,
        cachedRegions: RegionManifest?,
    ): RuntimeArtifacts? {
        // With no manager there is no sync attempt; this returns the cache, or null when it is
        // incomplete.
        val manager = artifactUpdateManager ?: run {
            logger.warn("artifact_sync_unavailable", "manager=missing")
            return cachedRuntimeArtifacts(cachedDisplayList, cachedCoreConfig, cachedRegions)
        }
        // Absent cached versions are logged as 0.
        logger.info(
            "artifact_sync_start",
            "engine=mihomo platform=android tier=$tier " +
                "cached_display=${cachedDisplayList?.versionCode ?: 0} " +
                "cached_config=${cachedCoreConfig?.versionCode ?: 0} " +
                "cached_regions=${cachedRegions?.version ?: 0}",
        )
        return runCatching {
            manager.sync(accessToken, "mihomo", "android", tier).also { artifacts ->
                logger.info(
                    "artifact_sync_success",
                    "display=${artifacts.display.versionCode} " +
                        "config=${artifacts.config.versionCode} " +
                        "regions=${artifacts.regions.version}",
                )
            }
        }.recoverCatching { error ->
            if (error is ApiError.Unauthorized) throw error
            cachedRuntimeArtifacts(cachedDisplayList, cachedCoreConfig, cachedRegions)?.also { artifacts ->
                logger.warn(
                    "artifact_sync_failed_using_last_known_good",
                    "cached_display=${artifacts.display.versionCode} " +
                        "cached_config=${artifacts.config.versionCode} " +
                        "cached_regions=${artifacts.regions.version}",
                    error,
                )
            } ?: run {
                logger.warn("artifact_sync_failed_no_cache", "throwing", error)
                // Reached only when sync failed and no complete cache exists. The category and
                // stage keep the error's own values, falling back to MANIFEST_CONFIG and
                // "RUNTIME_ARTIFACTS".
                throw ConnectionFailureException(
                    category = error.connectionFailureCategory(ConnectionFailureCategory.MANIFEST_CONFIG),
                    stage = error.connectionFailureStage("RUNTIME_ARTIFACTS"),
                    detail = error.message ?: "Runtime artifacts are not available.",
                    cause = error,
                )
            }
        }.getOrThrow()
    }

    private fun cachedRuntimeArtifacts(
        cachedDisplayList: DisplayServerListResponse?,
        cachedCoreConfig: CoreConfigResponse?,
        cachedRegions: RegionManifest?,
    ): RuntimeArtifacts? {
        // Display and config must both be cached; missing regions become an empty
        // RegionManifest().
        return if (cachedDisplayList != null && cachedCoreConfig != null) {
            RuntimeArtifacts(
                display = cachedDisplayList,
                config = cachedCoreConfig,
                regions = cachedRegions ?: RegionManifest(),
            )
        } else {
            null
        }
    }

}
