/*
 * Resolves the signed control bootstrap that supplies API base URLs, manifest URL templates and
 * resolver templates. A verified cached copy is used until the seven-day refresh interval passes.
 * Otherwise candidate URLs are tried one at a time: first the constructor list plus cached
 * discovery URLs, then DNS-over-HTTPS TXT discovery. Candidates are ordered by an optional channel
 * recommendation. Each fetched document must pass URL and template checks, an Ed25519 signature
 * check (v1 fixed field set or v2 self-listed field set) and an environment check. Every attempt
 * is reported as an event, and accepted results update the runtime cache's raw JSON, discovery
 * URLs and TXT domains.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.BootstrapRTEvent
import com.zalvifen.v2ray.api.BootstrapRTRecommendation
import com.zalvifen.v2ray.api.WahooApiClient
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * The two fetcher parameters default to downloads through httpClient; the DoH one sends a JSON DNS
 * Accept header and returns answers only when both default resolvers agree.
 */
class ControlBootstrapManager(
    private val bootstrapUrls: List<String>,
    private val runtimeCache: RuntimeCache,
    private val httpClient: WahooApiClient,
    private val json: Json,
    private val signingPublicKeyProvider: () -> ByteArray,
    private val expectedEnv: String = BootstrapEnvironment.current,
    private val logger: BootstrapLogger = AndroidBootstrapLogger,
    private val intelligenceClient: BootstrapIntelligenceClient = BootstrapIntelligenceClient.Noop,
    private val bootstrapFetcher: suspend (String) -> String = { url ->
        httpClient.downloadText(url = url)
    },
    private val dohTxtFetcher: suspend (String) -> List<String> = { hostname ->
        trustedDohTxtLookup(hostname) { url ->
            httpClient.downloadText(
                url = url,
                headers = mapOf("Accept" to "application/dns-json"),
            ).parseDohTxtAnswers()
        }
    },
) {
    // Decoded from the base64 gzip TXT payload; txt_domains and bootstraps default to empty lists
    // when the JSON omits them.
    @Serializable
    private data class BootstrapDiscovery(
        @SerialName("") val version: Int,
        @SerialName("txt_domains") val txtDomains: List<String> = emptyList(),
        val bootstraps: List<String> = emptyList()
    ) {
        fun validated(): BootstrapDiscovery {
            // Only version 1 with at least one bootstrap URL is accepted; the exception is caught
            // per domain, so the next TXT domain is tried.
            if (version != 1 || bootstraps.isEmpty()) {
                throw IllegalStateException("Invalid DoH bootstrap discovery.")
            }
            return this
        }
    }

    // Validated DoH discovery result; the all-empty default stands for nothing discovered, used on
    // any failure and when DoH is skipped.
    private data class DohBootstrapDiscovery(
        val bootstraps: List<String> = emptyList(),
        val txtDomains: List<String> = emptyList()
    )

    // Keeps rawJson as fetched, so the cache stores the exact signed text rather than a
    // re-encoding; bootstrapTxtDomains is non-empty only when covered by a v2 signature.
    private data class VerifiedControlBootstrap(
        val bootstrap: ControlBootstrap,
        val rawJson: String,
        val discoveryUrls: List<String>,
        val bootstrapTxtDomains: List<String>,
        val discoveryTxtDomains: List<String>
    )

    // originalIndex is the position across the combined hardcoded, cached and DoH lists and breaks
    // ties when sorting; discoveryUrls is the list that current() saves if this candidate is
    // accepted.
    private data class BootstrapCandidate(
        val url: String,
        val originalIndex: Int,
        val channel: String,
        val urlId: String,
        val discoveryUrls: List<String>,
        val discoveryTxtDomains: List<String>
    )

    private enum class BootstrapCandidateSource(private val prefix: String) {
        Hardcoded(""),
        Cached(""),
        Doh("");

        /**
         * Uses the offset within the candidate's own source list, so the same number can appear
         * under different sources.
         */
        fun urlId(index: Int): String = "$prefix$index"
    }

    // Records which signature scheme verified a bootstrap; only V2 can make its txt_domains
    // trusted.
    private enum class BootstrapSignatureVersion {
        V1,
        V2
    }

    suspend fun current(): ControlBootstrap {
        // Null both when nothing is cached and when the cached copy fails verification, so an
        // invalid cache is treated like no cache.
        val cachedBootstrap = verifiedCached()
        val rawCachedBootstrapJson = runtimeCache.readControlBootstrapJson()
        val hasRawCachedBootstrapJson = !rawCachedBootstrapJson.isNullOrBlank()
        // A valid cache is returned only while the refresh is not due; a missing update timestamp
        // counts as due.
        val cached = cachedBootstrap?.takeIf { !isControlBootstrapRefreshDue() }
        if (cached != null) {
            // Keep a raw copy of the verified bootstrap next to the parsed one.
            if (!hasRawCachedBootstrapJson) {
                // Writes a re-encoding of the parsed object, not the original signed text.
                runtimeCache.writeControlBootstrapJson(json.encodeToString(ControlBootstrap.serializer(), cached))
            }
            logger.info("cache_hit", "control_bootstrap version=${cached.version}")
            return cached
        }

        // Zero when nothing is cached, so any remote version passes the newer check; verify
        // rejects versions of zero or below.
        val cachedVersion = cachedBootstrap?.version ?: 0L
        // If a parsed cache exists but its raw JSON is missing, a remote copy of the same version
        // is accepted so its raw text can be stored.
        val remote = fetchVerifiedRemote(
            cachedVersion = cachedVersion,
            acceptEqualVersionForRawCache = cachedBootstrap != null && !hasRawCachedBootstrapJson
        )
        if (remote == null) {
            if (cachedBootstrap == null) {
                // No remote result and no valid cache leaves nothing to return, so callers such as
                // apiBaseUrls see this exception.
                throw IllegalStateException("Verified bootstrap is not available.")
            }
            if (!hasRawCachedBootstrapJson) {
                runtimeCache.writeControlBootstrapJson(
                    json.encodeToString(ControlBootstrap.serializer(), cachedBootstrap)
                )
            }
            // A stale but verified cache is still returned when every candidate failed or was not
            // newer.
            return cachedBootstrap
        }

        // Raw JSON is saved before the version comparison, so an equal-version fetch still fills
        // the raw cache.
        runtimeCache.writeControlBootstrapJson(remote.rawJson)
        if (remote.discoveryUrls.isNotEmpty()) {
            // Hardcoded candidates carry an empty discovery list, so accepting one leaves the
            // cached URL list untouched.
            runtimeCache.writeCachedBootstrapUrls(remote.discoveryUrls)
        }
        // Combines domains from a v2-signed bootstrap with domains from the DoH record that
        // produced the candidate.
        val discoveredDnsTxtDomains = validatedDnsTxtDomains(
            remote.bootstrapTxtDomains + remote.discoveryTxtDomains,
            label = "verified_txt_domains"
        )
        if (discoveredDnsTxtDomains.isNotEmpty()) {
            val cachedDnsTxtDomains = runtimeCache.readCachedDnsTxtDomains()
            // Existing cached domains come first; distinct keeps the first occurrence, so previous
            // order is preserved and new domains are appended.
            val nextCachedDnsTxtDomains = validatedDnsTxtDomains(
                cachedDnsTxtDomains + discoveredDnsTxtDomains,
                label = "cached_dns_txt_domains"
            )
            if (nextCachedDnsTxtDomains.isNotEmpty()) {
                runtimeCache.writeCachedDnsTxtDomains(nextCachedDnsTxtDomains)
            }
        }
        // Example: cached version 5, remote 5 accepted for the raw cache; the cached object is
        // returned and the parsed cache is not rewritten.
        if (remote.bootstrap.version <= (cachedBootstrap?.version ?: 0L)) {
            return cachedBootstrap ?: remote.bootstrap
        }
        // Only a strictly newer version replaces the parsed cache.
        runtimeCache.writeControlBootstrap(remote.bootstrap)
        return remote.bootstrap
    }

    suspend fun apiBaseUrls(): List<String> {
        return normalizedApiBaseUrls(current().api)
    }

    fun manifestUrls(bootstrap: ControlBootstrap, engine: String, platform: String, tier: String): List<String> {
        // Tokens are trimmed, lowercased and restricted to letters, digits, '_' and '-'. Known
        // names are then mapped through manifestCode, and others pass through unchanged. The
        // environment comes from the bootstrap, not the caller.
        return bootstrap.manifest.map { template ->
            renderManifestURL(
                template = template,
                environment = validateManifestToken(bootstrap.env, "environment").manifestCode(),
                platform = validateManifestToken(platform, "platform").manifestCode(),
                tier = validateManifestToken(tier, "tier").manifestCode()
            )
        }
    }

    fun resolve(bootstrap: ControlBootstrap, key: String, path: String): List<String> {
        // The path is checked before any template is used, so an invalid path fails even for a
        // valid key.
        val safePath = validateRelativePath(path)
        val urls = bootstrap.resolvers[key].orEmpty()
        if (urls.isEmpty()) throw IllegalStateException("Unknown bootstrap resolver.")
        return urls.map { template ->
            if (!template.contains("")) throw IllegalStateException("Invalid bootstrap resolver template.")
            // Each resulting URL must be HTTPS with a host, otherwise the whole call throws.
            template.replace("", safePath).also(::validateHTTPSURL)
        }
    }

    fun resolveConfig(bootstrap: ControlBootstrap, key: String, path: String): List<String> {
        // A blank key falls back to the resolver named config.
        val resolverKey = key.ifBlank { "config" }
        return resolve(bootstrap, resolverKey, path)
    }

    private suspend fun fetchVerifiedRemote(
        cachedVersion: Long,
        acceptEqualVersionForRawCache: Boolean
    ): VerifiedControlBootstrap? {
        // The first pass skips DoH, so no TXT lookups happen when a hardcoded or cached URL works.
        val cachedAndHardcodedCandidates = orderedBootstrapUrls(includeDoh = false)
        val cachedAndHardcoded = attemptBootstrapCandidates(
            cachedAndHardcodedCandidates,
            cachedVersion,
            acceptEqualVersionForRawCache
        )
        if (cachedAndHardcoded != null) return cachedAndHardcoded

        // Second pass only tries candidates that were not attempted above.
        val fallbackCandidates = orderedBootstrapUrls(includeDoh = true)
            .filter { candidate -> cachedAndHardcodedCandidates.none { it.url == candidate.url } }
        return attemptBootstrapCandidates(
            fallbackCandidates,
            cachedVersion,
            acceptEqualVersionForRawCache
        )
    }

    private suspend fun attemptBootstrapCandidates(
        candidates: List<BootstrapCandidate>,
        cachedVersion: Long,
        acceptEqualVersionForRawCache: Boolean
    ): VerifiedControlBootstrap? {
        // Candidates are tried sequentially. The returns inside runCatching leave this function
        // directly because both runCatching and forEachIndexed are inline. index restarts at zero
        // in the second pass, and that index is what is reported as retryIndex.
        candidates.forEachIndexed { index, candidate ->
            val url = candidate.url
            val startedAt = System.currentTimeMillis()
            runCatching {
                validateHTTPSURL(url)
                // Any exception from fetching, decoding or verify lands in onFailure below, and
                // the loop moves to the next candidate.
                val rawBootstrapJson = bootstrapFetcher(url)
                val bootstrap = json.decodeFromString(ControlBootstrap.serializer(), rawBootstrapJson)
                val signatureVersion = verify(bootstrap)
                // Reported as success once verification passes, even if the version then turns out
                // not to be newer.
                reportAttempt(
                    candidate = candidate,
                    retryIndex = index,
                    startedAt = startedAt,
                    status = 200,
                    signatureOk = true,
                    versionOk = true,
                    errorCode = 0
                )
                // Example: cached version 4, remote 5 is accepted; remote 4 falls through to the
                // next check.
                if (bootstrap.version > cachedVersion) {
                    logger.info("remote_verified", "url=$url version=${bootstrap.version}")
                    return VerifiedControlBootstrap(
                        bootstrap = bootstrap,
                        rawJson = rawBootstrapJson,
                        discoveryUrls = candidate.discoveryUrls,
                        bootstrapTxtDomains = trustedBootstrapTxtDomains(bootstrap, signatureVersion),
                        discoveryTxtDomains = candidate.discoveryTxtDomains
                    )
                }
                // Equal versions are accepted only in the raw-cache case decided by current().
                if (acceptEqualVersionForRawCache && bootstrap.version == cachedVersion) {
                    logger.info("remote_verified_raw_cache", "url=$url version=${bootstrap.version}")
                    return VerifiedControlBootstrap(
                        bootstrap = bootstrap,
                        rawJson = rawBootstrapJson,
                        discoveryUrls = candidate.discoveryUrls,
                        bootstrapTxtDomains = trustedBootstrapTxtDomains(bootstrap, signatureVersion),
                        discoveryTxtDomains = candidate.discoveryTxtDomains
                    )
                }
                // A verified but older or equal bootstrap does not stop the loop; later candidates
                // may still offer a newer one.
                logger.info(
                    "version_not_newer",
                    "url=$url remote=${bootstrap.version} cached=$cachedVersion"
                )
            }.onFailure { error ->
                reportAttempt(
                    candidate = candidate,
                    retryIndex = index,
                    startedAt = startedAt,
                    status = httpStatusOrZero(error),
                    signatureOk = false,
                    versionOk = !isVersionRollback(error),
                    errorCode = errorCodeFor(error)
                )
                // The log tag comes from message and type matching in classifyFailure.
                logger.warn(classifyFailure(error), "url=$url", error)
            }
        }
        // Null means every candidate failed or none was newer than the cache.
        return null
    }

    private suspend fun orderedBootstrapUrls(includeDoh: Boolean): List<BootstrapCandidate> {
        val urls = discoveryBootstrapUrls(includeDoh)
        // Fetched once per pass; a failure is logged and the candidates keep their original order.
        val recommendation = runCatching {
            intelligenceClient.recommendation()
        }.onFailure { error ->
            logger.warn("rt_recommendation_failed", "bootstrap", error)
        }.getOrNull()
        return urls.reorderedBy(recommendation)
    }

    private suspend fun discoveryBootstrapUrls(includeDoh: Boolean): List<BootstrapCandidate> {
        // Example: hardcoded [a, b], cached [b, c], DoH [a, d] yields candidates a, b, c, d with
        // originalIndex 0 to 3.
        val hardcodedUrls = validatedBootstrapUrls(bootstrapUrls, label = "hardcoded_bootstrap")
        val hardcoded = hardcodedUrls.toCandidates(
            BootstrapCandidateSource.Hardcoded,
            startIndex = 0,
            discoveryUrls = emptyList()
        )
        val cachedUrls = runtimeCache.readCachedBootstrapUrls()
        val validatedCachedUrls = validatedBootstrapUrls(cachedUrls, label = "cached_bootstrap_urls")
        // Cached URLs that repeat hardcoded ones are dropped as candidates, but discoveryUrls
        // keeps the full validated cached list so saving it loses nothing.
        val cached = excluding(validatedCachedUrls, hardcoded.map { it.url })
            .toCandidates(BootstrapCandidateSource.Cached, startIndex = hardcoded.size, discoveryUrls = validatedCachedUrls)
        val dohDiscovery = if (includeDoh) discoverDohBootstrapDiscovery() else DohBootstrapDiscovery()
        val dohUrls = if (includeDoh) {
            excluding(dohDiscovery.bootstraps, hardcoded.map { it.url } + cached.map { it.url })
        } else {
            emptyList()
        }
        // DoH candidates carry the DoH list as discoveryUrls, so accepting one makes current()
        // replace the cached bootstrap URL list with it.
        val doh = dohUrls.toCandidates(
            BootstrapCandidateSource.Doh,
            startIndex = hardcoded.size + cached.size,
            discoveryUrls = dohUrls,
            discoveryTxtDomains = dohDiscovery.txtDomains
        )
        return hardcoded + cached + doh
    }

    private suspend fun discoverDohBootstrapDiscovery(): DohBootstrapDiscovery {
        return runCatching {
            val cachedTxtDomains = runtimeCache.readCachedDnsTxtDomains()
            // The fixed host constant is tried first, then cached TXT domains, in that order after
            // deduplication.
            val domains = validatedDnsTxtDomains(listOf(DOH_BOOTSTRAP_HOST) + cachedTxtDomains, "cached_dns_txt_domains")
            // First domain that yields a valid discovery record wins.
            val discovery = domains.firstNotNullOfOrNull { domain ->
                runCatching {
                    // Errors for one domain are swallowed so the next domain is tried; the outer
                    // runCatching covers cache reads and validation.
                    decodeDohBootstrapDiscovery(dohTxtFetcher(domain)).validated()
                }.getOrNull()
            } ?: return DohBootstrapDiscovery()
            DohBootstrapDiscovery(
                bootstraps = validatedBootstrapUrls(discovery.bootstraps, label = "doh_bootstrap"),
                txtDomains = validatedDnsTxtDomains(discovery.txtDomains, label = "doh_txt_domains")
            )
        }.onFailure { error ->
            logger.warn("doh_bootstrap_discovery_failed", "", error)
        }.getOrDefault(DohBootstrapDiscovery())
    }

    private fun validatedBootstrapUrls(urls: List<String>, label: String): List<String> {
        // Entries are trimmed and blanks dropped. An entry must be HTTPS with a host and have no
        // query or fragment. Bad entries, including ones the URI constructor rejects, are logged
        // and skipped rather than failing the list. Duplicates keep their first position.
        return urls
            .mapNotNull { it.trim().takeIf(String::isNotBlank) }
            .mapNotNull { url ->
                runCatching {
                    validateHTTPSURL(url)
                    val uri = URI(url)
                    if (uri.rawQuery != null || uri.rawFragment != null) {
                        throw IllegalStateException("Invalid $label URL.")
                    }
                    url
                }.onFailure { error ->
                    logger.warn("invalid_bootstrap_discovery_url", label, error)
                }.getOrNull()
            }
            .distinct()
    }

    private fun excluding(urls: List<String>, excluded: List<String>): List<String> {
        // A set is built for membership tests; the order of urls is kept.
        val excludedSet = excluded.toSet()
        return urls.filterNot { it in excludedSet }
    }

    private fun validatedDnsTxtDomains(domains: List<String>, label: String): List<String> {
        // Domains are normalized and lowercased; invalid ones are logged and dropped, and
        // duplicates keep their first position.
        return domains
            .map { raw -> raw.trim().trimEnd(*charArrayOf()).lowercase() }
            .filter { it.isNotBlank() }
            .mapNotNull { domain ->
                runCatching {
                    validateDnsTxtDomain(domain)
                    domain
                }.onFailure { error ->
                    logger.warn("invalid_dns_txt_domain", label, error)
                }.getOrNull()
            }
            .distinct()
    }

    private fun List<String>.toCandidates(
        source: BootstrapCandidateSource,
        startIndex: Int,
        discoveryUrls: List<String>,
        discoveryTxtDomains: List<String> = emptyList()
    ): List<BootstrapCandidate> =
        mapIndexed { offset, url ->
            BootstrapCandidate(
                url = url,
                originalIndex = startIndex + offset,
                channel = channelFor(url),
                urlId = source.urlId(offset),
                discoveryUrls = discoveryUrls,
                discoveryTxtDomains = discoveryTxtDomains
            )
        }

    private fun List<BootstrapCandidate>.reorderedBy(
        recommendation: BootstrapRTRecommendation?
    ): List<BootstrapCandidate> {
        // Rank is the channel's position in the recommended list; if a channel repeats, toMap
        // keeps its last index.
        val rankByChannel = recommendation?.channels
            ?.mapIndexed { index, channel -> channel.channel to index }
            ?.toMap()
            .orEmpty()
        // No recommendation or an empty channel list leaves the order unchanged.
        if (rankByChannel.isEmpty()) return this
        return reorderedBy(rankByChannel)
    }

    // Sorts by the channel's position in channelOrder (unknown channels last), then by original index.
    private fun List<BootstrapCandidate>.reorderedBy(channelOrder: Map<String, Int>): List<BootstrapCandidate> =
        sortedWith(
            compareBy<BootstrapCandidate> { channelOrder[it.channel] ?: Int.MAX_VALUE }
                .thenBy { it.originalIndex },
        )

    private suspend fun reportAttempt(
        candidate: BootstrapCandidate,
        retryIndex: Int,
        startedAt: Long,
        status: Int,
        signatureOk: Boolean,
        versionOk: Boolean,
        errorCode: Int
    ) {
        // Measured from before the fetch, so it includes download, decoding and verification time;
        // coerceAtLeast keeps a backwards clock from giving a negative value.
        val connectMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0)
        // createdAt is in seconds since the epoch, while connectMs is in milliseconds.
        val event = BootstrapRTEvent(
            eventId = "" + UUID.randomUUID().toString().replace("-", ""),
            createdAt = System.currentTimeMillis() / 1000,
            appVersion = "26.2.4",
            urlId = candidate.urlId,
            channel = candidate.channel,
            tcpMs = connectMs,
            status = status,
            signatureOk = signatureOk,
            versionOk = versionOk,
            error = errorNameFor(errorCode),
            retryIndex = retryIndex
        )
        // Report failures are only logged, so telemetry never affects which bootstrap is chosen.
        runCatching {
            intelligenceClient.report(event)
        }.onFailure { error ->
            logger.warn("rt_report_failed", "channel=${candidate.channel}", error)
        }
    }

    private suspend fun verifiedCached(): ControlBootstrap? {
        val cached = runtimeCache.readControlBootstrap() ?: return null
        // The cached bootstrap is fully re-verified on every call, including its signature and
        // environment.
        return runCatching { verify(cached); cached }
            .onFailure { error -> logger.warn("cache_invalid", "control_bootstrap", error) }
            .getOrNull()
    }

    private suspend fun isControlBootstrapRefreshDue(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val updatedAt = runtimeCache.readControlBootstrapUpdatedAtMillis() ?: return true
        // Example: updated 604,800,000 ms (seven days) ago is due; one millisecond less is not.
        return nowMillis - updatedAt >= CONTROL_BOOTSTRAP_REFRESH_INTERVAL_MILLIS
    }

    private fun verify(bootstrap: ControlBootstrap): BootstrapSignatureVersion {
        // Checks run in order: algorithm, payload sanity, URL and template shape, signature, then
        // environment. The first failure throws.
        if (!bootstrap.signatureAlgorithm.equals("", ignoreCase = true)) {
            throw IllegalStateException("Unsupported bootstrap signature.")
        }
        val apiBaseUrls = normalizedApiBaseUrls(bootstrap.api)
        if (bootstrap.version <= 0 ||
            apiBaseUrls.isEmpty() ||
            bootstrap.manifest.isEmpty()
        ) {
            throw IllegalStateException("Invalid bootstrap payload.")
        }
        apiBaseUrls.forEach(::validateHTTPSURL)
        // Templates are rendered only to check them, and the results are discarded.
        bootstrap.manifest.forEach { template -> renderManifestURL(template, "", "", "") }
        bootstrap.update.takeIf { it.isNotBlank() }?.let(::validateHTTPSURL)
        // txt_domains are validated here even when no signature covers them.
        bootstrap.txtDomains
            .map { domain -> domain.trim().trimEnd(*charArrayOf()).lowercase() }
            .forEach(::validateDnsTxtDomain)
        // Each resolver template is checked by substituting a sample path and requiring an HTTPS
        // result.
        bootstrap.resolvers.values.flatten().forEach { template ->
            if (!template.contains("")) throw IllegalStateException("Invalid bootstrap resolver template.")
            validateHTTPSURL(template.replace("", "health"))
        }
        // The v1 signed set is fixed and excludes txt_domains, which is why v1 bootstraps never
        // yield trusted TXT domains.
        val signedFields = linkedMapOf<String, JsonElement>(
            "schema_version" to JsonPrimitive(bootstrap.schemaVersion),
            "version" to JsonPrimitive(bootstrap.version),
            "env" to JsonPrimitive(bootstrap.env),
            "api" to json.encodeToJsonElement(ListSerializer(String.serializer()), bootstrap.api),
            "manifest" to json.encodeToJsonElement(ListSerializer(String.serializer()), bootstrap.manifest),
            "resolvers" to json.encodeToJsonElement(
                MapSerializer(String.serializer(), ListSerializer(String.serializer())),
                bootstrap.resolvers
            )
        )
        // update is added only when non-blank, so a blank update is signed as an absent field.
        bootstrap.update.takeIf { it.isNotBlank() }?.let { signedFields["update"] = JsonPrimitive(it) }
        val signatureVersion = when {
            // A non-blank signatureV2 always selects v2, and the v1 signature field is then not
            // checked.
            bootstrap.signatureV2.isNotBlank() -> {
                verifyBootstrapV2(bootstrap)
                BootstrapSignatureVersion.V2
            }

            else -> {
                verifyBootstrapSignature(bootstrap, JsonObject(signedFields), bootstrap.signature)
                BootstrapSignatureVersion.V1
            }
        }
        // Environment is checked after the signature, so a validly signed bootstrap for another
        // environment still fails here.
        BootstrapEnvironment.requireMatches(bootstrap.env, expectedEnv, "Bootstrap")
        return signatureVersion
    }

    private fun verifyBootstrapV2(bootstrap: ControlBootstrap) {
        // The document lists which fields its own v2 signature covers; only listed fields are put
        // into the signed object.
        if (bootstrap.signatureVersion != 2) {
            throw IllegalStateException("Unsupported bootstrap signature version.")
        }
        if (bootstrap.canonicalization != "json-canonical-v1") {
            throw IllegalStateException("Unsupported bootstrap canonicalization.")
        }
        // The v2 signature must cover its own metadata fields.
        val requiredFields = setOf("signed_fields", "canonicalization", "signature_version")
        // These three metadata fields must be listed, so they cannot be changed without breaking
        // the signature.
        if (!bootstrap.signedFields.containsAll(requiredFields)) {
            throw IllegalStateException("Invalid bootstrap signed fields.")
        }
        // Unlike v1, update is always available here, as a primitive even when blank.
        val fieldValues = mapOf<String, JsonElement>(
            "schema_version" to JsonPrimitive(bootstrap.schemaVersion),
            "signature_version" to JsonPrimitive(bootstrap.signatureVersion),
            "canonicalization" to JsonPrimitive(bootstrap.canonicalization),
            "signed_fields" to json.encodeToJsonElement(ListSerializer(String.serializer()), bootstrap.signedFields),
            "version" to JsonPrimitive(bootstrap.version),
            "env" to JsonPrimitive(bootstrap.env),
            "api" to json.encodeToJsonElement(ListSerializer(String.serializer()), bootstrap.api),
            "manifest" to json.encodeToJsonElement(ListSerializer(String.serializer()), bootstrap.manifest),
            "resolvers" to json.encodeToJsonElement(
                MapSerializer(String.serializer(), ListSerializer(String.serializer())),
                bootstrap.resolvers
            ),
            "update" to JsonPrimitive(bootstrap.update),
            "txt_domains" to json.encodeToJsonElement(ListSerializer(String.serializer()), bootstrap.txtDomains)
        )
        // Any listed name missing from fieldValues throws, so unknown field names are rejected
        // rather than skipped.
        val signedObject = buildMap<String, JsonElement>(bootstrap.signedFields.size) {
            bootstrap.signedFields.forEach { field ->
                put(field, fieldValues[field] ?: throw IllegalStateException("Unsupported bootstrap signed field."))
            }
        }
        verifyBootstrapSignature(bootstrap, JsonObject(signedObject), bootstrap.signatureV2)
    }

    private fun verifyBootstrapSignature(bootstrap: ControlBootstrap, signedFields: JsonObject, signature: String) {
        // The field object is turned into canonical JSON and checked as an Ed25519 signature under
        // the bootstrap's key id and the provided public key.
        ArtifactSecurity.verifyEd25519(
            ArtifactSecurity.canonicalJson(signedFields),
            signature,
            bootstrap.signatureKeyId,
            signingPublicKeyProvider,
            "bootstrap"
        )
    }

    private fun trustedBootstrapTxtDomains(
        bootstrap: ControlBootstrap,
        signatureVersion: BootstrapSignatureVersion
    ): List<String> {
        // TXT domains are trusted only when a v2 signature lists txt_domains among its signed
        // fields.
        return if (signatureVersion == BootstrapSignatureVersion.V2 && bootstrap.signedFields.contains("txt_domains")) {
            bootstrap.txtDomains
        } else {
            emptyList()
        }
    }

    private fun validateRelativePath(path: String): String {
        val safePath = path.trim().trimStart(*charArrayOf())
        // Rejects blank paths, NUL characters and empty segments written as "//".
        if (safePath.isBlank() || safePath.contains('\u0000') || safePath.contains("//")) {
            throw IllegalStateException("Invalid manifest path.")
        }
        // Any "." or ".." segment is rejected.
        if (safePath.split(*charArrayOf()).any { it == "." || it == ".." }) {
            throw IllegalStateException("Invalid manifest path.")
        }
        return safePath
    }

    private fun validateHTTPSURL(url: String) {
        // The URI constructor throws on malformed input. A relative URL has a null scheme, and
        // equals on that null is false, so it also fails.
        val uri = URI(url)
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank()) {
            throw IllegalStateException("Bootstrap URL must be HTTPS.")
        }
    }

    private fun normalizedApiBaseUrls(urls: List<String>): List<String> {
        return urls.mapNotNull { url ->
            val trimmed = url.trim().trimEnd(*charArrayOf())
            when {
                trimmed.isBlank() -> null
                !trimmed.contains("://") -> "https://$trimmed"
                else -> trimmed
            }
        }.distinct()
    }

    private fun renderManifestURL(template: String, environment: String, platform: String, tier: String): String {
        val url = template
            .replace("", environment)
            .replace("", platform)
            .replace("", tier)
        // Any brace left after substitution means an unknown placeholder, so the template is
        // rejected.
        if (url.contains('{') || url.contains('}')) throw IllegalStateException("Invalid manifest URL template.")
        validateHTTPSURL(url)
        return url
    }

    private fun validateManifestToken(value: String, label: String): String {
        // Example: " Android " becomes android; "win 11" fails because of the space.
        return value.trim().lowercase().takeIf { token ->
            token.isNotBlank() && token.all { it.isLetterOrDigit() || it == '_' || it == '-' }
        } ?: throw IllegalStateException("Invalid manifest $label.")
    }

    private fun String.manifestCode(): String {
        // Listed names are replaced by their codes; any other token is used unchanged.
        return when (this) {
            "android" -> ""
            "ios" -> ""
            "windows" -> ""
            "macos" -> ""
            "linux" -> ""
            "production" -> ""
            "prod" -> ""
            "dev" -> ""
            "free" -> ""
            "pro" -> ""
            "premium" -> ""
            "vip" -> ""
            "trial" -> ""
            "paid" -> ""
            "all" -> ""
            "super" -> ""
            else -> this
        }
    }

    private fun classifyFailure(error: Throwable): String {
        val message = error.message.orEmpty()
        // Order matters: IOExceptions are classified first, so an IOException mentioning a
        // signature is still a network or HTTP failure.
        return when {
            error is IOException && message.contains("HTTP ", ignoreCase = true) -> "http_failure"
            error is IOException -> "network_failure"
            message.contains("environment mismatch", ignoreCase = true) -> "env_mismatch"
            message.contains("signature", ignoreCase = true) ||
                message.contains("signing key", ignoreCase = true) -> "signature_failure"
            message.contains("HTTPS", ignoreCase = true) -> "invalid_https_url"
            message.contains("Invalid bootstrap payload", ignoreCase = true) -> "invalid_payload"
            else -> "bootstrap_failure"
        }
    }

    private fun errorCodeFor(error: Throwable): Int {
        val message = error.message.orEmpty()
        // Matching uses the message before the type. Example: an IOException whose message
        // contains timeout gives 2004, not 1002.
        return when {
            message.contains("HTTP 403", ignoreCase = true) -> 2003
            message.contains("timeout", ignoreCase = true) -> 2004
            message.contains("Unable to resolve host", ignoreCase = true) ||
                message.contains("dns", ignoreCase = true) -> 1001
            message.contains("SSL", ignoreCase = true) ||
                message.contains("TLS", ignoreCase = true) -> 1003
            message.contains("environment mismatch", ignoreCase = true) -> 3002
            message.contains("signature", ignoreCase = true) ||
                message.contains("signing key", ignoreCase = true) -> 3001
            message.contains("Invalid bootstrap payload", ignoreCase = true) -> 3003
            error is IOException -> 1002
            else -> 4001
        }
    }

    private fun httpStatusOrZero(error: Throwable): Int {
        // Example: a message containing "HTTP 503" gives 503; without a three-digit status after
        // HTTP the result is 0.
        val match = Regex("HTTP\\s+(\\d{3})", RegexOption.IGNORE_CASE)
            .find(error.message.orEmpty())
        return match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
    }

    private fun isVersionRollback(error: Throwable): Boolean {
        val message = error.message.orEmpty()
        // Only environment mismatches count as rollback, which matches code 3002 being named
        // VERSION_ROLLBACK.
        return message.contains("environment mismatch", ignoreCase = true)
    }

    private fun errorNameFor(errorCode: Int): String {
        // Unmapped codes, including the 0 sent for successful attempts, become NONE.
        return when (errorCode) {
            1001 -> "DNS_FAIL"
            1002 -> "TCP_FAIL"
            1003 -> "TLS_FAIL"
            2003 -> "HTTP_403"
            2004 -> "HTTP_TIMEOUT"
            3001 -> "SIGNATURE_INVALID"
            3002 -> "VERSION_ROLLBACK"
            3003 -> "JSON_INVALID"
            4001 -> "BLOCKED_SUSPECTED"
            else -> "NONE"
        }
    }

    private fun channelFor(url: String): String {
        // An unparsable URL or missing host gives an empty host and so the default channel; the
        // first matching substring wins.
        val host = runCatching { URI(url).host.orEmpty().lowercase() }.getOrDefault("")
        return when {
            host.contains("cloudfront") -> "cloudfront_primary"
            host.contains("assets.cdn-provider.example") ||
                host.contains("workers.dev") ||
                host.contains("pages.dev") ||
                host.contains("cloudflare") -> "cf_worker_primary"
            host.contains("bunny") -> "bunny_backup"
            else -> "static_cdn_primary"
        }
    }

    private fun decodeDohBootstrapDiscovery(chunks: List<String>): BootstrapDiscovery {
        // Chunks are joined in the order given. Through trustedDohTxtLookup, that order is the
        // sorted answer order.
        val encoded = chunks.joinToString("") { chunk -> normalizedTxtChunk(chunk) }
        if (encoded.isBlank()) throw IllegalStateException("Empty DoH bootstrap TXT.")
        // TXT payload is base64 of gzip-compressed JSON.
        val compressed = Base64.getDecoder().decode(encoded)
        val plain = GZIPInputStream(compressed.inputStream()).use { it.readBytes().decodeToString() }
        return json.decodeFromString(BootstrapDiscovery.serializer(), plain)
    }

    private fun normalizedTxtChunk(chunk: String): String {
        val trimmed = chunk.trim()
        // Unquoted answers are used as they are after trimming.
        if (!trimmed.contains('"')) return trimmed
        // For quoted answers, the first capture groups of all regex matches are joined in order.
        return Regex("")
            .findAll(trimmed)
            .map { it.groupValues[1] }
            .toList()
            .joinToString("")
    }

    internal companion object {
        private const val DOH_BOOTSTRAP_HOST = ""
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
         */
        private const val CONTROL_BOOTSTRAP_REFRESH_INTERVAL_MILLIS = 7L * 24 * 60 * 60 * 1000
        /**
         * Unknown keys are ignored so extra fields in DoH responses do not fail parsing.
         */
        private val dohJson = Json { ignoreUnknownKeys = true }
        private val dnsLabelPattern = Regex("")

        fun defaultDohResolveUrls(hostname: String): List<String> {
            // The hostname is URL-encoded and sent to two public resolvers as a TXT query.
            val encoded = URLEncoder.encode(hostname, Charsets.UTF_8.name())
            return listOf(
                "https://1.1.1.1/dns-query?name=$encoded&type=TXT",
                "https://8.8.8.8/resolve?name=$encoded&type=TXT"
            )
        }

        /**
         * Queries every default DoH resolver in parallel and returns the TXT answers only if
         * all resolvers succeeded and agree on the same non-empty answer set.
         */
        suspend fun trustedDohTxtLookup(
            hostname: String,
            fetch: suspend (String) -> List<String>,
        ): List<String> = coroutineScope {
            // runCatching sits inside each async, so one resolver's failure is captured as a
            // result instead of cancelling the other request.
            val responses = defaultDohResolveUrls(hostname).map { resolverUrl ->
                async {
                    runCatching {
                        fetch(resolverUrl).normalizedTxtAnswerSet()
                    }
                }
            }.awaitAll()
            // A single failed resolver makes the whole lookup return empty.
            if (responses.any { it.isFailure }) return@coroutineScope emptyList()
            val answerSets = responses.map { it.getOrThrow() }
            val first = answerSets.firstOrNull().orEmpty()
            // Example: [b, a] and [a, b] both normalize to [a, b] and are returned; an empty first
            // set or any difference returns empty.
            if (first.isNotEmpty() && answerSets.all { entry -> entry == first }) first else emptyList()
        }

        fun String.parseDohTxtAnswers(): List<String> {
            // A root that is not a JSON object throws, and a missing or non-array Answer gives an
            // empty list.
            val root = dohJson.parseToJsonElement(this).jsonObject
            val answers = root["Answer"] as? JsonArray ?: return emptyList()
            return answers.mapNotNull { element ->
                val answer = element as? JsonObject ?: return@mapNotNull null
                // type is read from its string content, so both 16 and "16" parse.
                val type = (answer["type"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
                // Only TXT records (type 16) are used.
                when {
                    type != 16 -> null
                    else -> (answer["data"] as? JsonPrimitive)?.contentOrNull
                }
            }
        }

        fun List<String>.normalizedTxtAnswerSet(): List<String> {
            // Trimmed, blank-free and sorted, so resolver answers compare equal regardless of
            // their order.
            return map { it.trim() }.filter { it.isNotBlank() }.sorted()
        }

        private fun validateDnsTxtDomain(domain: String) {
            // Requires 1 to 253 characters, no empty label from "..", at least two labels, and
            // every label matching the label pattern.
            if (domain.length !in 1..253 ||
                domain.contains("..") ||
                domain.split(*charArrayOf()).let { labels ->
                    labels.size < 2 || labels.any { !dnsLabelPattern.matches(it) }
                }
            ) {
                throw IllegalStateException("Invalid DNS TXT domain.")
            }
        }
    }
}
