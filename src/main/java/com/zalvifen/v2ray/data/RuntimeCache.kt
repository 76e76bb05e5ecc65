/*
 * Defines suspending read and write pairs for every cached runtime value, from bootstraps and
 * manifests to the user, server lists, latency results and the selected node. Most reads are
 * nullable, so callers must handle an absent entry. Several entries also expose an updated-at time
 * in milliseconds.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.DisplayServerListResponse
import com.zalvifen.v2ray.api.NativeBootstrap
import com.zalvifen.v2ray.api.UserInfo

interface RuntimeCache : ServerListCache {
    suspend fun readBootstrap(): NativeBootstrap?

    suspend fun writeBootstrap(bootstrap: NativeBootstrap)

    /**
     * The control bootstrap has a typed pair here and a raw JSON pair below, and nothing in this
     * interface links the two.
     */
    suspend fun readControlBootstrap(): ControlBootstrap?

    suspend fun writeControlBootstrap(bootstrap: ControlBootstrap)

    suspend fun readControlBootstrapJson(): String?

    suspend fun writeControlBootstrapJson(json: String)

    /**
     * Unlike the other updated-at readers, this one has no default body, so every implementation
     * must supply it.
     */
    suspend fun readControlBootstrapUpdatedAtMillis(): Long?

    suspend fun readAppUpdateManifestJson(): String?

    suspend fun writeAppUpdateManifestJson(json: String)

    /**
     * The default body returns null, so implementations that do not override it report no
     * timestamp.
     */
    suspend fun readAppUpdateManifestUpdatedAtMillis(): Long? = null

    suspend fun readRuntimeManifestJson(): String?

    suspend fun writeRuntimeManifestJson(json: String)

    suspend fun readActiveRuntimeConfig(): ActiveRuntimeConfig?

    suspend fun writeActiveRuntimeConfig(config: ActiveRuntimeConfig)

    suspend fun clearRuntimeConfigForReset()

    /**
     * Yields the checksums and configVersion stored for the cached artifacts.
     */
    suspend fun readArtifactMetadata(): RuntimeArtifactMetadata?

    suspend fun writeArtifactMetadata(metadata: RuntimeArtifactMetadata)

    suspend fun clearAll()

    suspend fun readUser(): UserInfo?

    suspend fun writeUser(user: UserInfo)

    suspend fun readUserUpdatedAtMillis(): Long? = null

    suspend fun readDisplayServerList(): DisplayServerListResponse?

    suspend fun writeDisplayServerList(response: DisplayServerListResponse)

    suspend fun readDisplayServerListUpdatedAtMillis(): Long? = null

    suspend fun readCoreConfig(): CoreConfigResponse?

    suspend fun writeCoreConfig(response: CoreConfigResponse)

    suspend fun readCoreConfigUpdatedAtMillis(): Long? = null

    suspend fun readRegionManifest(): RegionManifest?

    suspend fun writeRegionManifest(manifest: RegionManifest)

    /**
     * The return type is non-null, so absence must be expressed as an empty list.
     */
    suspend fun readCachedBootstrapUrls(): List<String>

    suspend fun writeCachedBootstrapUrls(urls: List<String>)

    suspend fun readCachedDnsTxtDomains(): List<String>

    suspend fun writeCachedDnsTxtDomains(domains: List<String>)

    /**
     * The write takes only the summary, so the selector key used by the read must be derivable
     * from it.
     */
    suspend fun readTcpLatency(selector: String): ServerLatencySummary?

    suspend fun writeTcpLatency(summary: ServerLatencySummary)

    suspend fun readServerUrlTest(selector: String): ServerUrlTestSummary?

    suspend fun writeServerUrlTest(summary: ServerUrlTestSummary)

    suspend fun readTcpProbeList(): TcpProbeList?

    suspend fun writeTcpProbeList(probeList: TcpProbeList)

    /**
     * The write accepts null, so a selection can be stored as absent.
     */
    suspend fun readSelectedNodeId(): Int?

    suspend fun writeSelectedNodeId(nodeId: Int?)
}
