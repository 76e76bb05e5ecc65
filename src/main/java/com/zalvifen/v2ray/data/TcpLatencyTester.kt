/*
 * Measures TCP connect time to probe hosts and maps the fastest result onto node selectors and
 * country codes. The test method keeps available nodes and groups their selectors under a
 * normalized display id. It then matches probe-list groups by that same id and dials their
 * candidates concurrently on the IO dispatcher. The minimum positive latency per id is fanned out
 * to selectors and rolled up per uppercase country. Matching only works because probeDisplayId and
 * group ids both pass through normalizedProbeId.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.VpnNodeConfig
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Country plus city wins when a city is set, then country plus "fastest", then the selector;
 * country "DE" with city "Frankfurt" gives "de_frankfurt".
 */
fun VpnNodeConfig.probeDisplayId(): String {
    return if (node.city.isNotBlank()) {
        "${node.countryCode}:${node.city}".normalizedProbeId()
    } else if (node.countryCode.isNotBlank()) {
        "${node.countryCode}:fastest".normalizedProbeId()
    } else {
        selector.normalizedProbeId()
    }
}

/**
 * test drops these entries, so such selections receive only the rolled-up per-country value.
 */
fun VpnNodeConfig.isCountryAggregateSelection(): Boolean {
    return selector.equals(node.countryCode, ignoreCase = true)
}

/**
 * " US:New York " becomes "us_new-york".
 */
private fun String.normalizedProbeId(): String {
    return trim().lowercase(Locale.ROOT).replace(':', '_').replace(' ', '-')
}

private fun Long?.orZero(): Long = this ?: 0L

class TcpLatencyTester(
    private val timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    private val concurrency: Int = DEFAULT_CONCURRENCY
) {
    suspend fun test(
        probeList: TcpProbeList,
        nodes: List<VpnNodeConfig>,
        countryCode: String? = null
    ): Map<String, Long> = withContext(Dispatchers.IO) {
        val visibleNodes = nodes
            .filter { it.available }
            .filter { countryCode == null || it.node.countryCode.equals(countryCode, ignoreCase = true) }
            .filterNot { it.isCountryAggregateSelection() }

        // Several selectors can share one display id; blank and duplicate selectors are dropped so
        // each gets that id's latency once.
        val selectorsByDisplayId = visibleNodes
            .groupBy { it.probeDisplayId() }
            .mapValues { (_, configs) ->
                configs.map { it.selector }.filter { it.isNotBlank() }.distinct()
            }
        // With nothing to match, no socket is opened.
        if (selectorsByDisplayId.isEmpty()) return@withContext emptyMap()

        val groups = probeList.groups
            .filter { countryCode == null || it.country.equals(countryCode, ignoreCase = true) }
            .filter { it.displayId.normalizedProbeId() in selectorsByDisplayId }
        // Only tcp_connect candidates with a nonblank host and a port in 1..65535 are dialed, each
        // tagged with its normalized group id.
        val targets = groups.flatMap { group ->
            group.candidates
                .filter { it.probe.equals("tcp_connect", ignoreCase = true) }
                .filter { it.host.isNotBlank() && it.port in 1..65535 }
                .map { group.displayId.normalizedProbeId() to it }
        }
        if (targets.isEmpty()) return@withContext emptyMap()

        // Arguments are clamped, so a 5000 ms timeout becomes 1500 and a concurrency of 100
        // becomes 32.
        val semaphore = Semaphore(concurrency.coerceIn(MIN_CONCURRENCY, MAX_CONCURRENCY))
        val timeout = timeoutMs.coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)
        // tcpConnect catches its own failures, so one dead host yields null instead of cancelling
        // the other probes.
        val results = coroutineScope {
            targets
                .map { (displayId, candidate) ->
                    async {
                        semaphore.withPermit {
                            displayId to tcpConnect(
                                host = candidate.host,
                                port = candidate.port,
                                timeoutMs = timeout
                            )
                        }
                    }
                }
                .awaitAll()
        }
        // Nulls and nonpositive values are dropped and the minimum per id is kept, so results 120
        // and 85 give 85; ids with no success vanish.
        val resultsByDisplayId = results
            .mapNotNull { (displayId, result) -> result?.takeIf { it > 0 }?.let { displayId to it } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, latencies) ->
                latencies.minOrNull().orZero()
            }

        // If one selector appears under two display ids, toMap keeps the later pair.
        val selectorResults = resultsByDisplayId
            .flatMap { (displayId, latency) ->
                selectorsByDisplayId[displayId].orEmpty().map { selector -> selector to latency }
            }
            .toMap()

        // Country codes are uppercased, so "us" and "US" nodes merge and the fastest of them wins.
        val countryResults = visibleNodes
            .mapNotNull { config ->
                val latency = selectorResults[config.selector]?.takeIf { it > 0 } ?: return@mapNotNull null
                val countryCode = config.node.countryCode.uppercase(Locale.ROOT).takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                countryCode to latency
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, latencies) ->
                latencies.minOrNull().orZero()
            }

        // Map plus lets a country entry override a selector entry with the same key.
        selectorResults + countryResults
    }

    /**
     * The timer starts before the address is built, so host-name resolution and socket close count
     * toward the latency. Any exception, such as a timeout or a refused connection, gives null.
     * Success is at least 1 ms, so it survives the positive-only filter.
     */
    private fun tcpConnect(host: String, port: Int, timeoutMs: Int): Long? {
        return runCatching {
            val startedAt = System.currentTimeMillis()
            Socket().use { socket ->
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
        }.getOrNull()
    }

    /**
     * The defaults lie inside the clamp ranges that test applies to any constructor arguments.
     */
    private companion object {
        const val DEFAULT_TIMEOUT_MS = 1_200
        const val DEFAULT_CONCURRENCY = 24
        const val MIN_TIMEOUT_MS = 800
        const val MAX_TIMEOUT_MS = 1_500
        const val MIN_CONCURRENCY = 1
        const val MAX_CONCURRENCY = 32
    }
}
