/*
 * Downloads, verifies and caches the runtime artifacts a connection needs. It first fetches a
 * signed checksum manifest, then the display server list, the region manifest, an optional TCP
 * probe list and the core config, each described by one manifest item. Both sync paths follow the
 * same order: get the control bootstrap, then take the manifest from the first URL that downloads
 * and verifies. For each item, the cached copy is reused when the stored metadata checksum and the
 * cached payload hash both equal the item's sha; otherwise the item is downloaded from mirror
 * URLs, its SHA-256 is checked, and it is decoded and cached. The top-level functions turn the
 * published display list into country groups holding per-city nodes and a tier-aware fastest
 * entry.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.ApiError
import com.zalvifen.v2ray.api.ChecksumManifest
import com.zalvifen.v2ray.api.ConfigTicketRequest
import com.zalvifen.v2ray.api.ConfigTicketResponse
import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.DisplayServerGroup
import com.zalvifen.v2ray.api.DisplayServerListResponse
import com.zalvifen.v2ray.api.DisplayServerNode
import com.zalvifen.v2ray.api.ManifestItem
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.diagnostics.ConnectionFailureCategory
import com.zalvifen.v2ray.diagnostics.ConnectionFailureException
import java.io.ByteArrayInputStream
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.brotli.dec.BrotliInputStream

/**
 * Header name the ticket response must name. requestConfigTicket rejects a response carrying any
 * other header name, compared case-insensitively.
 */
private const val CONFIG_TICKET_HEADER = "X-Config-Ticket"

/**
 * Artifact type codes, compared against ManifestItem.t. DISPLAY, CONFIG and REGION go through
 * requiredItem and must be present; PROBE goes through optionalItem and may be absent.
 */
private const val DISPLAY = 1

private const val CONFIG = 3

private const val REGION = 4

private const val PROBE = 7

/**
 * Turns a missing cached probe list into an empty TcpProbeList, so the probe stage always yields a
 * value.
 */
internal fun TcpProbeList?.orEmpty(): TcpProbeList = this ?: TcpProbeList()

/**
 * Used only in log lines. A 40-character hash logs as its first 12 characters; strings of 12
 * characters or fewer pass unchanged.
 */
internal fun String.shortHash(): String = if (length <= 12) this else take(12)

/**
 * Builds one DisplayServerGroup per normalized country, sorted by country code, each holding its
 * nodes. The version comes from the manifest item when it is positive and from the list itself
 * otherwise. The payload hash is always the manifest sha, which is the value syncDisplay compares
 * on its next cache check.
 */
fun PublishedDisplayList.toDisplayResponse(
    item: ManifestItem,
    currentTier: String,
): DisplayServerListResponse {
    val grouped = servers
        .groupBy { it.normalizedCountry() }
        .toSortedMap()
        .map { (country, countryServers) ->
            val region = countryServers.firstOrNull()?.region?.takeIf { it.isNotBlank() } ?: country
            DisplayServerGroup(
                id = country.lowercase(Locale.ROOT),
                name = country,
                region = region,
                count = countryServers.size,
                nodes = displayNodes(country, region, countryServers, currentTier),
            )
        }
    // Example: if item.v is null or 0, the published list's own version is used.
    return DisplayServerListResponse(
        versionCode = item.v?.takeIf { it > 0L } ?: version,
        payloadHash = item.sha,
        groups = grouped,
    )
}

/**
 * A blank country falls back to the city, then to "GLOBAL". The result is uppercased so that "de"
 * and "DE" share a group. Example: country "" with city "Berlin" gives "BERLIN".
 */
private fun PublishedDisplayServer.normalizedCountry(): String = country.ifBlank { city.ifBlank { "GLOBAL" } }.uppercase(Locale.US)

/**
 * Servers without a city collapse into one node named after the country.
 */
private fun PublishedDisplayServer.displayNodeName(country: String): String = city.trim().ifBlank { country.uppercase(Locale.US) }

/**
 * Returns the named nodes of one country. When at least one server is usable at the current tier,
 * a synthetic fastest node is placed first.
 */
private fun displayNodes(
    country: String,
    region: String,
    countryServers: List<PublishedDisplayServer>,
    currentTier: String,
): List<DisplayServerNode> {
    // A server is usable when its tier rank is no higher than the account's; see tierRank.
    val tierAccessibleServers = countryServers.filter { it.availableForTier(currentTier) }
    val hasTierAccessibleServer = tierAccessibleServers.isNotEmpty()
    val isTrialAccount = currentTier.equals("trial", ignoreCase = true)
    // Trial accounts with accessible servers don't see the city-less accessible entries as named nodes
    val visibleServers = countryServers.filter { server ->
        !hasTierAccessibleServer ||
            !isTrialAccount ||
            !server.availableForTier(currentTier) ||
            server.city.isNotBlank()
    }
    // Grouping by display name and sorting makes the index passed to stableNodeId the same for the
    // same input.
    val namedNodes = visibleServers
        .groupBy { it.displayNodeName(country) }
        .toSortedMap()
        .entries
        .mapIndexed { index, (nodeName, nodeServers) ->
            val representative = nodeServers.sortedBy { it.id }.first()
            // A node counts as available when any one of its servers fits the tier, even if others
            // do not.
            val availableForTier = nodeServers.any { it.availableForTier(currentTier) }
            DisplayServerNode(
                city = nodeServers.firstNotNullOfOrNull { server -> server.city.trim().takeIf { it.isNotBlank() } } ?: "",
                id = stableNodeId("$country:$nodeName".lowercase(Locale.US), index),
                name = nodeName,
                countryCode = country,
                region = representative.region.ifBlank { region },
                selector = "$country:$nodeName".lowercase(Locale.US),
                latencyMs = nodeServers.minLatencyMs(),
                health = nodeServers.healthForDisplay(),
                count = nodeServers.displayServerCount(),
                trial = nodeServers.any { it.tier.equals("trial", ignoreCase = true) },
                available = availableForTier,
            )
        }
    // With no usable server, no fastest entry is added; the named nodes are still returned, all
    // marked unavailable.
    if (!hasTierAccessibleServer) {
        return namedNodes
    }
    // The index -1 makes stableNodeId start its fold at 0. The count covers only usable servers.
    // Example: usable serverCounts 3 and 2 give count 5.
    val fastest = DisplayServerNode(
        id = stableNodeId("$country:fastest", -1),
        name = if (isTrialAccount) "⚡ Trial Fastest Server" else "⚡ Fastest Server",
        countryCode = country,
        region = region,
        selector = "$country:fastest".lowercase(Locale.US),
        count = tierAccessibleServers.displayServerCount().takeIf { it > 0 } ?: 1,
        trial = isTrialAccount,
        available = true,
    )
    return listOf(fastest) + namedNodes
}

/**
 * Example: a trial account (rank 0) cannot use a "premium" server (rank 1). An admin (rank 2) can
 * use every server. Unknown tier names rank 1.
 */
private fun PublishedDisplayServer.availableForTier(currentTier: String): Boolean = tierRank(currentTier) >= tierRank(tier)

/**
 * Latencies of 0 or below count as unmeasured. If no server has a measured latency, the result is
 * 0.
 */
private fun List<PublishedDisplayServer>.minLatencyMs(): Long = map { it.latencyMs }.filter { it > 0L }.minOrNull() ?: 0L

/**
 * Sums the positive serverCount values, or falls back to the number of entries when none are
 * positive. Example: [3, 0, 2] gives 5, and [0, 0] gives 2.
 */
private fun List<PublishedDisplayServer>.displayServerCount(): Int = map { it.serverCount }.filter { it > 0 }.takeIf { it.isNotEmpty() }?.sum() ?: size

/**
 * Takes the health of the lowest-latency measured server if it is non-blank. Otherwise it takes
 * the first non-blank health of any server, and otherwise an empty string.
 */
private fun List<PublishedDisplayServer>.healthForDisplay(): String = filter { it.latencyMs > 0 }.minByOrNull { it.latencyMs }?.health?.takeIf { it.isNotBlank() }
    ?: firstNotNullOfOrNull { it.health.takeIf { health -> health.isNotBlank() } }
    ?: ""

/**
 * Matching ignores case, so "ADMIN" and "admin" both rank 2.
 */
private fun tierRank(tier: String): Int = when (tier.lowercase(Locale.US)) {
    "admin", "super" -> 2
    "trial" -> 0
    else -> 1
}

// Uses the digits in the value as id when there are any, otherwise a positive hash seeded by the index
private fun stableNodeId(value: String, index: Int): Int {
    // Example: "de:fra2" has digits "2", giving id 2. A digit run too long for Int, or one equal
    // to 0, falls through to the hash.
    value.filter { it.isDigit() }.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
    // Masking with Int.MAX_VALUE clears the sign bit at every step, so the id is never negative.
    // Example: value "a" with index 0 starts at 1, giving 1*31+97 = 128.
    return value.fold(index + 1) { acc, char -> ((acc * 31) + char.code) and Int.MAX_VALUE }
}

/**
 * Holds no mutable state of its own; every read and write of artifacts and metadata goes through
 * runtimeCache. The key provider is passed to Ed25519 verification, and expectedEnv is checked
 * against the manifest environment.
 */
class ArtifactUpdateManager(
    private val apiClient: WahooApiClient,
    private val runtimeCache: RuntimeCache,
    private val controlBootstrapManager: ControlBootstrapManager,
    private val json: Json,
    private val signingPublicKeyProvider: () -> ByteArray,
    private val expectedEnv: String = BootstrapEnvironment.current,
    private val logger: BootstrapLogger = AndroidBootstrapLogger,
) : RuntimeArtifactUpdater {
    /**
     * Runs all four artifact stages. Metadata is read once, before any stage runs, so every cache
     * decision compares against the checksums stored by the previous run.
     */
    override suspend fun sync(accessToken: String, engine: String, platform: String, tier: String): RuntimeArtifacts {
        val normalizedEngine = engine.lowercase()
        val normalizedPlatform = platform.lowercase()
        val normalizedTier = tier.lowercase()
        val cachedMetadata = runtimeCache.readArtifactMetadata()
        logger.info(
            "artifact_manager_sync_start",
            "engine=$normalizedEngine platform=$normalizedPlatform tier=$normalizedTier metadata=${cachedMetadata != null}",
        )
        // Any failure to get the bootstrap is reported in the BOOTSTRAP category. Nothing is
        // downloaded in that case.
        val bootstrap = try {
            controlBootstrapManager.current()
        } catch (error: Throwable) {
            throw ConnectionFailureException(
                ConnectionFailureCategory.BOOTSTRAP,
                "CONTROL_BOOTSTRAP",
                "Control bootstrap is not available.",
                error,
            )
        }
        logger.info("artifact_control_bootstrap_ready", "manifest_templates=${bootstrap.manifest.size}")
        val manifest = try {
            fetchManifest(bootstrap, normalizedEngine, normalizedPlatform, normalizedTier)
        } catch (error: Throwable) {
            throw ConnectionFailureException(
                ConnectionFailureCategory.MANIFEST_CONFIG,
                "MANIFEST_FETCH",
                "Runtime manifest could not be downloaded.",
                error,
            )
        }
        logger.info("manifest_verified", "env=${manifest.environment} items=${manifest.items.size} generated_at=${manifest.generatedAt}")
        // Stages run in this order: display, region, probe, config. If one fails, the later stages
        // and the metadata write are skipped. Caches already written stay in place, but their
        // checksums are not recorded, so the next run downloads them again.
        val displayServerList = syncArtifactStage("DISPLAY_RESOURCE") {
            syncDisplay(manifest.requiredItem(DISPLAY), cachedMetadata, bootstrap, normalizedTier)
        }
        val regionManifest = syncArtifactStage("REGION_RESOURCE") {
            syncRegions(manifest.requiredItem(REGION), cachedMetadata, bootstrap)
        }
        val tcpProbeList = syncArtifactStage("TCP_PROBE_RESOURCE") {
            // With no probe item in the manifest, the cached probe list is used, or an empty one;
            // nothing is downloaded.
            manifest.optionalItem(PROBE)?.let {
                syncTcpProbeList(it, cachedMetadata, bootstrap, accessToken, normalizedEngine, normalizedPlatform)
            } ?: runtimeCache.readTcpProbeList().orEmpty()
        }
        val coreConfig = syncArtifactStage("CONFIG_RESOURCE") {
            syncConfig(accessToken, manifest.requiredItem(CONFIG), cachedMetadata, bootstrap, normalizedEngine, normalizedPlatform, normalizedTier)
        }
        // Written only after every stage succeeds. The config version is taken from the manifest
        // item, not from the config response.
        runtimeCache.writeArtifactMetadata(
            RuntimeArtifactMetadata(
                displayChecksum = displayServerList.payloadHash,
                configChecksum = coreConfig.payloadHash,
                probeChecksum = tcpProbeList.payloadHash,
                regionChecksum = regionManifest.payloadHash,
                configVersion = manifest.requiredItem(CONFIG).v,
                updatedAt = manifest.generatedAt,
            ),
        )
        logger.info(
            "artifact_metadata_cache_write",
            "display=${displayServerList.payloadHash.shortHash()} config=${coreConfig.payloadHash.shortHash()} probe=${tcpProbeList.payloadHash.shortHash()} region=${regionManifest.payloadHash.shortHash()} version=${coreConfig.versionCode}",
        )
        return RuntimeArtifacts(displayServerList, coreConfig, regionManifest, tcpProbeList)
    }

    // Connection failures pass through; anything else is reported as a failure of the given stage.
    private inline fun <T> syncArtifactStage(
        stage: String,
        block: () -> T,
    ): T = try {
        block()
    } catch (error: ConnectionFailureException) {
        throw error
    } catch (error: Throwable) {
        throw ConnectionFailureException(
            ConnectionFailureCategory.MANIFEST_CONFIG,
            stage,
            "Runtime artifact sync failed.",
            error,
        )
    }

    /**
     * Syncs only the display list and the probe list. It uses the same bootstrap and manifest
     * steps as sync, without the log line for the verified manifest.
     */
    override suspend fun syncDisplayAndProbe(
        accessToken: String,
        engine: String,
        platform: String,
        tier: String,
    ): DisplayRuntimeArtifacts {
        val normalizedEngine = engine.lowercase()
        val normalizedPlatform = platform.lowercase()
        val normalizedTier = tier.lowercase()
        val cachedMetadata = runtimeCache.readArtifactMetadata()
        logger.info(
            "display_probe_sync_start",
            "engine=$normalizedEngine platform=$normalizedPlatform tier=$normalizedTier metadata=${cachedMetadata != null}",
        )
        val bootstrap = try {
            controlBootstrapManager.current()
        } catch (error: Throwable) {
            throw ConnectionFailureException(
                ConnectionFailureCategory.BOOTSTRAP,
                "CONTROL_BOOTSTRAP",
                "Control bootstrap is not available.",
                error,
            )
        }
        val manifest = try {
            fetchManifest(bootstrap, normalizedEngine, normalizedPlatform, normalizedTier)
        } catch (error: Throwable) {
            throw ConnectionFailureException(
                ConnectionFailureCategory.MANIFEST_CONFIG,
                "MANIFEST_FETCH",
                "Runtime manifest could not be downloaded.",
                error,
            )
        }
        val displayServerList = syncArtifactStage("DISPLAY_RESOURCE") {
            syncDisplay(manifest.requiredItem(DISPLAY), cachedMetadata, bootstrap, normalizedTier)
        }
        val tcpProbeList = syncArtifactStage("TCP_PROBE_RESOURCE") {
            manifest.optionalItem(PROBE)?.let {
                syncTcpProbeList(it, cachedMetadata, bootstrap, accessToken, normalizedEngine, normalizedPlatform)
            } ?: runtimeCache.readTcpProbeList().orEmpty()
        }
        // The config and region checksums and the config version are carried over from the
        // previous metadata, so a later full sync can still get cache hits for those artifacts.
        // The probe checksum falls back to the stored one when the list's hash is blank, as for an
        // empty list from orEmpty.
        runtimeCache.writeArtifactMetadata(
            RuntimeArtifactMetadata(
                displayChecksum = displayServerList.payloadHash,
                configChecksum = cachedMetadata?.configChecksum.orEmpty(),
                probeChecksum = tcpProbeList.payloadHash.ifBlank { cachedMetadata?.probeChecksum.orEmpty() },
                regionChecksum = cachedMetadata?.regionChecksum.orEmpty(),
                configVersion = cachedMetadata?.configVersion ?: 0L,
                updatedAt = manifest.generatedAt,
            ),
        )
        logger.info(
            "display_probe_metadata_cache_write",
            "display=${displayServerList.payloadHash.shortHash()} probe=${tcpProbeList.payloadHash.shortHash()}",
        )
        return DisplayRuntimeArtifacts(displayServerList, tcpProbeList)
    }

    /**
     * Delegates to syncDisplayAndProbe, so it uses the same manifest and the same mirror URLs.
     */
    override suspend fun syncDisplayAndProbeFromCdn(
        accessToken: String,
        engine: String,
        platform: String,
        tier: String,
    ): DisplayRuntimeArtifacts = syncDisplayAndProbe(accessToken, engine, platform, tier)

    private suspend fun syncDisplay(
        item: ManifestItem,
        cachedMetadata: RuntimeArtifactMetadata?,
        controlBootstrap: ControlBootstrap,
        tier: String,
    ): DisplayServerListResponse {
        val cached = runtimeCache.readDisplayServerList()
        // Both the metadata checksum and the cached payload hash must equal the manifest sha. If
        // either is null or differs, the list is downloaded again.
        if (cachedMetadata?.displayChecksum == item.sha && cached?.payloadHash == item.sha) {
            logger.info("display_cache_hit", "version=${cached.versionCode} sha=${cached.payloadHash.shortHash()}")
            return cached
        }
        logger.info("display_download_start", "version=${item.v} key=${item.k} path=${item.p} sha=${item.sha.shortHash()}")
        // resolve yields the candidate URLs in order; downloadFirst returns the first one that
        // succeeds.
        val payload = downloadFirst(
            stage = "display",
            urls = controlBootstrapManager.resolve(controlBootstrap, item.k, item.p),
        )
        // The checksum is verified before parsing, so bytes that fail it are never decoded.
        ArtifactSecurity.verifySha256(payload, item.sha, "display")
        logger.info("display_checksum_ok", "bytes=${payload.size} sha=${item.sha.shortHash()}")
        val published = json.decodeFromString<PublishedDisplayList>(payload.decodeToString())
        // The cache stores the transformed response, with the tier filtering applied at download
        // time.
        return published.toDisplayResponse(item, tier).also { response ->
            runtimeCache.writeDisplayServerList(response)
            logger.info("display_cache_write", "version=${response.versionCode} groups=${response.groups.size}")
        }
    }

    private suspend fun syncRegions(
        item: ManifestItem,
        cachedMetadata: RuntimeArtifactMetadata?,
        controlBootstrap: ControlBootstrap,
    ): RegionManifest {
        val cached = runtimeCache.readRegionManifest()
        if (cachedMetadata?.regionChecksum == item.sha && cached?.payloadHash == item.sha) {
            logger.info("region_cache_hit", "version=${cached.version} sha=${cached.payloadHash.shortHash()}")
            return cached
        }
        logger.info("region_download_start", "version=${item.v} key=${item.k} path=${item.p} sha=${item.sha.shortHash()}")
        val payload = downloadFirst(
            stage = "region",
            urls = controlBootstrapManager.resolve(controlBootstrap, item.k, item.p),
        )
        ArtifactSecurity.verifySha256(payload, item.sha, "region")
        logger.info("region_checksum_ok", "bytes=${payload.size} sha=${item.sha.shortHash()}")
        val decoded = json.decodeFromString<RegionManifest>(payload.decodeToString())
        // The payload hash is overwritten with the manifest sha, so the next cache check compares
        // like with like.
        return decoded.copy(payloadHash = item.sha).also { manifest ->
            runtimeCache.writeRegionManifest(manifest)
            logger.info("region_cache_write", "version=${manifest.version} regions=${manifest.regions.size}")
        }
    }

    private suspend fun syncConfig(
        accessToken: String,
        item: ManifestItem,
        cachedMetadata: RuntimeArtifactMetadata?,
        controlBootstrap: ControlBootstrap,
        engine: String,
        platform: String,
        tier: String,
    ): CoreConfigResponse {
        val cached = runtimeCache.readCoreConfig()
        // The config cache additionally requires the stored config version to equal the item
        // version.
        if (cachedMetadata?.configChecksum == item.sha && cachedMetadata.configVersion == item.v && cached?.payloadHash == item.sha) {
            logger.info("config_cache_hit", "version=${cached.versionCode} sha=${cached.payloadHash.shortHash()}")
            return cached
        }
        // The format is checked only on a cache miss; only "br" is accepted.
        check(item.fmt.equals("br", ignoreCase = true)) { "Unsupported config artifact format: ${item.fmt}" }
        logger.info(
            "config_access_start",
            "version=${item.v} engine=$engine platform=$platform tier=$tier sha=${item.sha.shortHash()}",
        )
        val urls = controlBootstrapManager.resolveConfig(controlBootstrap, item.k, item.p)
        // The last argument fills the ticket request's region field. Both callers pass an empty
        // string.
        val ticket = requestConfigTicket(accessToken, item, engine, platform, "")
        // The ticket response supplies both the header name and its value for the download.
        val headers = mapOf(ticket.header to ticket.ticket)
        val payload = downloadFirst(
            stage = "config",
            urls = urls,
            extraHeaders = headers,
        )
        ArtifactSecurity.verifySha256(payload, item.sha, "config")
        logger.info("config_artifact_checksum_ok", "bytes=${payload.size} sha=${item.sha.shortHash()}")
        // The checksum covers the compressed bytes; Brotli decompression happens only after that
        // check has passed.
        val yaml = BrotliInputStream(ByteArrayInputStream(payload)).use { it.readBytes() }
        check(yaml.isNotEmpty()) { "Config artifact decoded to an empty payload." }
        logger.info("config_brotli_decode_ok", "yaml_bytes=${yaml.size}")
        return CoreConfigResponse(
            runtime = engine,
            payloadFormat = "yaml",
            payload = yaml.decodeToString(),
            versionCode = item.v,
            payloadHash = item.sha,
        ).also { response ->
            runtimeCache.writeCoreConfig(response)
            logger.info("config_cache_write", "version=${response.versionCode} yaml_bytes=${yaml.size}")
        }
    }

    /**
     * Asks the API for a short-lived download ticket for one manifest item and returns it only
     * when the ticket is non-blank and the header matches CONFIG_TICKET_HEADER.
     */
    private suspend fun requestConfigTicket(
        accessToken: String,
        item: ManifestItem,
        engine: String,
        platform: String,
        region: String,
    ): ConfigTicketResponse {
        logger.info(
            "config_ticket_request_start",
            "path=${item.p} version=${item.v} platform=$platform engine=$engine",
        )
        val ticket = apiClient.configTicket(
            accessToken = accessToken,
            request = ConfigTicketRequest(
                path = item.p,
                platform = platform,
                region = region,
                runtime = engine,
                configVersion = item.v.toString(),
                channel = "sideload",
                env = BootstrapEnvironment.current,
                versionCode = 476L,
                packageName = "com.zalvifen.v2ray",
            ),
        )
        // A blank ticket or a different header name fails here, before any download is attempted.
        check(ticket.ticket.isNotBlank() && ticket.header.equals(CONFIG_TICKET_HEADER, ignoreCase = true)) { "Config ticket response is missing required fields." }
        logger.info("config_ticket_request_success", "path=${item.p} header=${ticket.header} expires_in=${ticket.expiresIn}")
        return ticket
    }

    /**
     * Same cache rule as display and region. On a miss, it needs the "br-json" format and a
     * ticket, and downloads from resolveConfig URLs.
     */
    private suspend fun syncTcpProbeList(
        item: ManifestItem,
        cachedMetadata: RuntimeArtifactMetadata?,
        controlBootstrap: ControlBootstrap,
        accessToken: String,
        engine: String,
        platform: String,
    ): TcpProbeList {
        val cached = runtimeCache.readTcpProbeList()
        if (cachedMetadata?.probeChecksum == item.sha && cached?.payloadHash == item.sha) {
            logger.info("tcp_probe_cache_hit", "version=${cached.version} sha=${cached.payloadHash.shortHash()}")
            return cached
        }
        check(item.fmt.equals("br-json", ignoreCase = true)) { "Unsupported TCP probe artifact format: ${item.fmt}" }
        logger.info("tcp_probe_download_start", "version=${item.v} key=${item.k} path=${item.p} sha=${item.sha.shortHash()}")
        val ticket = requestConfigTicket(accessToken, item, engine, platform, "")
        val headers = mapOf(ticket.header to ticket.ticket)
        val payload = downloadFirst(
            stage = "tcp_probe",
            urls = controlBootstrapManager.resolveConfig(controlBootstrap, item.k, item.p),
            extraHeaders = headers,
        )
        ArtifactSecurity.verifySha256(payload, item.sha, "tcp_probe")
        logger.info("tcp_probe_checksum_ok", "bytes=${payload.size} sha=${item.sha.shortHash()}")
        // The payload is decompressed with Brotli first and then parsed as JSON.
        val decoded = BrotliInputStream(ByteArrayInputStream(payload)).use { it.readBytes() }
        return json.decodeFromString<TcpProbeList>(decoded.decodeToString())
            .copy(payloadHash = item.sha)
            .also { probe ->
                runtimeCache.writeTcpProbeList(probe)
                logger.info("tcp_probe_cache_write", "version=${probe.version} groups=${probe.groups.size}")
            }
    }

    /**
     * Tries each manifest URL in order and returns the first manifest that parses and verifies.
     */
    private suspend fun fetchManifest(
        controlBootstrap: ControlBootstrap,
        engine: String,
        platform: String,
        tier: String,
    ): ChecksumManifest {
        // Keeps the most recent failure, so it can be attached as the cause if every URL fails.
        var lastError: Throwable? = null
        controlBootstrapManager.manifestUrls(controlBootstrap, engine, platform, tier).forEach { url ->
            logger.info("manifest_fetch_start", "url=$url")
            // runCatching also catches CancellationException, so onFailure rethrows it instead of
            // moving on to the next URL.
            val manifest = runCatching {
                val raw = apiClient.downloadText(url)
                json.decodeFromString<ChecksumManifest>(raw).also { manifest ->
                    verifyManifest(manifest)
                    // The raw manifest text is cached only after signature and environment
                    // verification have passed.
                    runtimeCache.writeRuntimeManifestJson(raw)
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                lastError = error
                logger.warn("manifest_fetch_failed", "url=$url", error)
            }.getOrNull()
            if (manifest != null) {
                logger.info("manifest_fetch_success", "url=$url items=${manifest.items.size} env=${manifest.environment}")
                return manifest
            }
        }
        // Thrown when every URL fails or the URL list is empty. In the empty case the cause is
        // null.
        throw IllegalStateException("Checksum manifest is not available.", lastError)
    }

    /**
     * Tries the URLs in order and returns the body of the first successful download.
     */
    private suspend fun downloadFirst(
        stage: String,
        urls: List<String>,
        accessToken: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): ByteArray {
        urls.forEach { url ->
            logger.info("${stage}_artifact_fetch_start", "url=$url")
            try {
                return apiClient.downloadBytes(url, accessToken, extraHeaders).also { payload ->
                    logger.info("${stage}_artifact_fetch_success", "url=$url bytes=${payload.size}")
                }
            } catch (cause: ApiError.Unauthorized) {
                logger.warn("${stage}_artifact_fetch_unauthorized", "url=$url", cause)
                throw cause
            } catch (cause: CancellationException) {
                // A cancelled caller stops the loop too; it is no mirror failure.
                throw cause
            } catch (cause: Throwable) {
                // Any other error is logged, and the next URL is tried.
                logger.warn("${stage}_artifact_fetch_failed", "url=$url", cause)
            }
        }
        // Reached when every URL fails or the list is empty. No cause is attached.
        throw IllegalStateException("Artifact download failed.")
    }

    /**
     * The signed payload is the canonical JSON of `schema_version`, `generated_at`,
     * `environment` and `items`.
     */
    private fun verifyManifest(manifest: ChecksumManifest) {
        // The algorithm is checked before any signature work; only Ed25519, compared ignoring
        // case, is accepted.
        if (!manifest.signatureAlgorithm.equals("Ed25519", ignoreCase = true)) {
            logger.warn("manifest_signature_algorithm_invalid", "algorithm=${manifest.signatureAlgorithm}")
            throw IllegalStateException("Unsupported checksum manifest signature.")
        }
        // The signed object is rebuilt from the parsed fields, so any other fields in the manifest
        // are not covered by the signature.
        val signedPart = JsonObject(
            mapOf(
                "schema_version" to JsonPrimitive(manifest.schemaVersion),
                "generated_at" to JsonPrimitive(manifest.generatedAt),
                "environment" to JsonPrimitive(manifest.environment),
                "items" to json.encodeToJsonElement(
                    ListSerializer(ManifestItem.serializer()),
                    manifest.items,
                ),
            ),
        )
        val canonical = ArtifactSecurity.canonicalJson(signedPart)
        ArtifactSecurity.verifyEd25519(
            canonical,
            manifest.signature,
            manifest.signatureKeyId,
            signingPublicKeyProvider,
            "checksum manifest",
        )
        logger.info("manifest_signature_ok", "key=${manifest.signatureKeyId}")
        // The environment is checked only after the signature holds, so a mismatched but signed
        // manifest still fails here.
        BootstrapEnvironment.requireMatches(manifest.environment, expectedEnv, "Checksum manifest")
        logger.info("manifest_env_ok", "env=${manifest.environment}")
    }

    /**
     * Returns the first item of the given type; later items with the same type are ignored.
     */
    private fun ChecksumManifest.requiredItem(type: Int): ManifestItem = items.firstOrNull { it.t == type }
        ?: throw IllegalStateException("Checksum manifest missing artifact.")

    private fun ChecksumManifest.optionalItem(type: Int): ManifestItem? = items.firstOrNull { it.t == type }
}
