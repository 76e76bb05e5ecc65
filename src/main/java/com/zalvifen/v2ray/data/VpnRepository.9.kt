package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.AppUpdateIndex
import com.zalvifen.v2ray.api.AppUpdateManifest
import com.zalvifen.v2ray.api.AuthTokens
import com.zalvifen.v2ray.api.DisplayServerListResponse
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.session.TokenStore
import java.net.URISyntaxException

class VpnRepository(
    private val authApiClient: WahooApiClient,
    private val sessionStore: TokenStore,
    private val touchStore: com.zalvifen.v2ray.data.TouchStore? = null,
    private val runtimeCache: RuntimeCache? = null,
    private val logger: BootstrapLogger = BootstrapLogger.NoOp,
    private val signingPublicKeyProvider: () -> ByteArray = { RuntimeMetaSigningKey.RAW_PUBLIC_KEY.copyOf() },
    private val appUpdateManifestUrlPolicy: AppUpdateManifestUrlPolicy = DefaultAppUpdateManifestUrlPolicy,
) {
    // The URL may point either at an update index (which names the manifest for this device)
    // or directly at a manifest.
    private suspend fun appUpdateManifestFromUrl(url: String): Pair<String, AppUpdateManifest>? {
        val indexJson = runCatching { authApiClient.downloadBytes(url) }
            .onFailure { logger.warn("app_update_manifest_fetch_failed", url, it) }
            .getOrNull()?.decodeToString() ?: return null
        val indexManifestUrl = runCatching {
            authApiClient.json.decodeFromString<AppUpdateIndex>(indexJson)
                .takeIf { it.manifests.isNotEmpty() }
                ?.let { validatedManifestUrlForThisDevice(it) }
        }.onFailure {
            logger.warn("app_update_index_fetch_failed", url, it)
        }.getOrNull()
        // When the body is not a usable index (parse failure, empty manifests map, or no matching
        // key), the body already downloaded is parsed as the manifest itself, with no second
        // request.
        val manifestUrl = indexManifestUrl ?: url
        val manifestJson = if (indexManifestUrl == null) {
            indexJson
        } else {
            runCatching { authApiClient.downloadBytes(manifestUrl) }
                .onFailure { logger.warn("app_update_manifest_fetch_failed", manifestUrl, it) }
                .getOrNull()?.decodeToString() ?: return null
        }
        val manifest = runCatching {
            authApiClient.json.decodeFromString<AppUpdateManifest>(manifestJson).also {
                // A failed signature check throws, so the manifest is logged and dropped.
                MetaPayloadVerifier.verifyAppUpdateManifest(it, signingPublicKeyProvider)
            }
        }.onFailure {
            logger.warn("app_update_manifest_fetch_failed", manifestUrl, it)
        }.getOrNull() ?: return null
        if (manifest.files.isEmpty()) return null
        // Only verified manifests with at least one file reach the cache.
        runtimeCache?.writeAppUpdateManifestJson(manifestJson)
        return manifestUrl to manifest
    }

    private suspend fun controlBootstrapUpdateManifestUrl(): String? {
        val cache = runtimeCache ?: return null
        cache.readControlBootstrap()?.update?.trim()?.takeIf(String::isNotBlank)?.let { return it }
        return null
    }

    @Throws(URISyntaxException::class)
    private fun validatedManifestUrlForThisDevice(index: AppUpdateIndex): String? {
        // The exception thrown here is caught by the runCatching above, so a channel mismatch also
        // falls back to parsing the body as a manifest.
        check(index.channel == expectedUpdateChannel()) { "App update index channel mismatch." }
        // The first key with a non-blank URL wins, so the key order sets priority.
        androidUpdateManifestKeys().forEach { key ->
            val raw = index.manifests[key]?.trim().orEmpty()
            if (raw.isNotBlank()) {
                appUpdateManifestUrlPolicy.validate(raw, index.channel, key)
                return raw
            }
        }
        return null
    }

    private fun expectedUpdateChannel(): String = "stable"

    private suspend fun saveFreshLogin(tokens: AuthTokens) {
        // Cached runtime data is cleared before the new tokens are stored.
        runtimeCache?.clearAll()
        sessionStore.save(tokens)
    }

    // When artifacts are present, their display list is returned even if null; the CDN is not
    // tried.
    private suspend fun loadDisplayServerList(
        accessToken: String,
        cached: DisplayServerListResponse?,
        artifacts: RuntimeArtifacts?,
        tier: String,
    ): DisplayServerListResponse? =
        if (artifacts != null) artifacts.display else loadDisplayServerListFromCdn(accessToken, cached, tier)
}
