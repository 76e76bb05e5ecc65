package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.WahooApiClient
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// One week.
private const val CONTROL_BOOTSTRAP_CACHE_TTL_MS = 604_800_000L

/**
 * Both fetchers can be injected; the default DoH lookup sends Accept: application/dns-json and
 * returns answers only when the resolvers agree.
 */
class ControlBootstrapManager(
    private val httpClient: WahooApiClient,
    private val fetchText: suspend (String) -> String = { url ->
        httpClient.downloadText(url = url)
    },
    private val dohTxtLookup: suspend (String) -> List<String> = { hostname ->
        trustedDohTxtLookup(hostname) { url ->
            parseDohTxtAnswers(
                httpClient.downloadText(
                    url = url,
                    requestHeaders = mapOf("Accept" to "application/dns-json"),
                ),
            )
        }
    },
) {
    // Sorts by the channel's position in channelOrder (unknown channels last), then by original index.
    private fun List<BootstrapCandidate>.reorderedBy(channelOrder: Map<String, Int>): List<BootstrapCandidate> =
        sortedWith(
            compareBy<BootstrapCandidate> { channelOrder[it.channel] ?: Int.MAX_VALUE }
                .thenBy { it.originalIndex },
        )

    companion object {
        /**
         * Queries every default DoH resolver in parallel and returns the TXT answers only if
         * all resolvers succeeded and agree on the same non-empty answer set.
         */
        suspend fun trustedDohTxtLookup(
            hostname: String,
            fetch: suspend (String) -> List<String>,
        ): List<String> = coroutineScope {
            val responses = defaultDohResolveUrls(hostname).map { resolverUrl ->
                async {
                    // Each resolver's failure is caught on its own, so one throwing fetch doesn't
                    // cancel the other async lookups in this scope.
                    runCatching {
                        normalizedTxtAnswerSet(fetch(resolverUrl))
                    }
                }
            }.awaitAll()
            // A single failed resolver vetoes the lookup: the result is then empty, never partial.
            if (responses.any { it.isFailure }) return@coroutineScope emptyList()
            // Cannot throw, since any failure has already returned above.
            val answerSets = responses.map { it.getOrThrow() }
            val first = answerSets.firstOrNull().orEmpty()
            // With no resolver URLs, first is empty, so the result is empty rather than trivially
            // agreed.
            if (first.isNotEmpty() && answerSets.all { entry -> entry == first }) first else emptyList()
        }
    }
}
