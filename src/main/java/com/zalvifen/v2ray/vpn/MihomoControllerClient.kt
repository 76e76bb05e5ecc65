/*
 * Talks to a mihomo controller over plain HTTP with a Bearer secret. It reads one traffic sample,
 * or estimates a selector's latency by fetching its member proxies, keeping a ranked few and
 * testing their delay in parallel. Blank inputs return early. Failed requests are logged and
 * turned into neutral results: an empty sample, 0 latency, or the selector itself as the only
 * candidate.
 */
package com.zalvifen.v2ray.vpn

import android.net.Uri
import android.util.Log
import java.net.Proxy
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

// Candidates mentioning IPv6 first, then by the first number in the name, then by name.
internal fun proxyCandidateComparator(): Comparator<String> =
    compareBy<String> { !it.contains("ipv6", ignoreCase = true) }
        .thenBy { proxyNumber(it) ?: Int.MAX_VALUE }
        .thenBy { it.lowercase(Locale.ROOT) }

/**
 * Takes the first run of digits, so "HK-02 ipv4" gives 2; a run too long for Int gives null, which
 * ranks last like a name without digits.
 */
private fun proxyNumber(value: String): Int? =
    Regex("\\d+").find(value)?.value?.toIntOrNull()

/**
 * Keeps letters, digits, hyphen, underscore and space, capped at 48 chars, so "a=b\nc" becomes
 * "abc" in log lines.
 */
internal fun String.logSafe(): String =
    filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == ' ' }.take(48)

/**
 * Decimal megabits with negatives clamped to 0; 250_000 B/s gives 2.0 Mbps.
 */
internal fun Long.bytesPerSecondToMbps(): Double =
    coerceAtLeast(0) * 8.0 / 1_000_000.0

/**
 * The default client ignores any configured proxy, and its 7 s callTimeout bounds each whole call,
 * including reading the body.
 */
class MihomoControllerClient(
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(7, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Returns an empty sample for blank inputs, a non-success status, a blank first line, or any
    // thrown error, including a null body or bad JSON.
    suspend fun trafficSample(
        controllerAddress: String,
        secret: String,
    ): MihomoTrafficSample = withContext(Dispatchers.IO) {
        val address = controllerAddress.trim()
        val authSecret = secret.trim()
        if (address.isBlank() || authSecret.isBlank()) return@withContext MihomoTrafficSample()
        val request = Request.Builder()
            .url("http://$address/traffic")
            .header("Authorization", "Bearer $authSecret")
            .get()
            .build()
        runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(LOG_TAG, "mihomo_traffic_failed status=${response.code}")
                    return@use MihomoTrafficSample()
                }
                // The traffic endpoint streams; only the first line is read as a sample.
                val line = response.body!!.charStream()
                    .buffered()
                    .readLine()
                    .orEmpty()
                if (line.isBlank()) return@use MihomoTrafficSample()
                json.decodeFromString(ControllerTrafficResponse.serializer(), line)
                    .toSample()
            }
        }.onFailure { throwable ->
            Log.w(LOG_TAG, "mihomo_traffic_failed reason=${throwable.javaClass.simpleName}")
        }.getOrDefault(MihomoTrafficSample())
    }

    // Returns the lowest positive delay in ms among the tested candidates, or 0 when inputs are
    // blank, no candidates exist, or none answered.
    suspend fun measureTopKDelay(
        controllerAddress: String,
        secret: String,
        selector: String,
        topK: Int = DEFAULT_TOP_K,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        testUrl: String = DEFAULT_TEST_URL,
    ): Long = withContext(Dispatchers.IO) {
        val address = controllerAddress.trim()
        val authSecret = secret.trim()
        val selectorName = selector.trim()
        if (address.isBlank() || authSecret.isBlank() || selectorName.isBlank()) return@withContext 0L
        // Fixed 1.2 s wait before any request; cancellation during it is not caught here.
        delay(STARTUP_DELAY_MS)
        // topK is clamped to 1..5, so 0 becomes 1 and 9 becomes 5.
        val candidates = topKProxyCandidates(address, authSecret, selectorName, topK.coerceIn(1, MAX_TOP_K))
        if (candidates.isEmpty()) {
            Log.i(LOG_TAG, "mihomo_url_test_skip selector=${selectorName.logSafe()} reason=no_candidates")
            return@withContext 0L
        }
        Log.i(LOG_TAG, "mihomo_url_test_start selector=${selectorName.logSafe()} candidates=${candidates.size}")
        // Every candidate is tested concurrently and awaited together, each blocking one IO
        // thread; timeoutMs is clamped to 1000..10000 before being sent.
        val delays = coroutineScope {
            candidates.map { candidate ->
                async {
                    delayForProxy(
                        controllerAddress = address,
                        secret = authSecret,
                        proxyName = candidate,
                        timeoutMs = timeoutMs.coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS),
                        testUrl = testUrl,
                    )
                }
            }.awaitAll()
        }
        // Zero marks a failed test and is dropped: delays [0, 180, 95] give 95, and all zeros give
        // 0.
        val min = delays.filter { it > 0 }.minOrNull() ?: 0L
        Log.i(
            LOG_TAG,
            "mihomo_url_test_done selector=${selectorName.logSafe()} candidates=${candidates.size} latency_ms=$min",
        )
        min
    }

    // Falls back to the selector name alone on an error status, a thrown error or an empty
    // filtered list, so the selector itself gets tested.
    private fun topKProxyCandidates(
        controllerAddress: String,
        secret: String,
        selector: String,
        topK: Int,
    ): List<String> {
        // Uri.encode also escapes spaces and slashes, keeping the name one path segment.
        val encodedSelector = Uri.encode(selector)
        val request = Request.Builder()
            .url("http://$controllerAddress/proxies/$encodedSelector")
            .header("Authorization", "Bearer $secret")
            .get()
            .build()
        return runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(LOG_TAG, "mihomo_candidates_failed selector=${selector.logSafe()} status=${response.code}")
                    return@use listOf(selector)
                }
                val body = response.body!!.string()
                // The list is trimmed, stripped of blanks, DIRECT and REJECT, de-duplicated
                // ignoring case (first wins), then ranked; ["DIRECT","JP 3","us-ipv6-10","JP 3 ","
                // sg 1"] with topK 3 gives [us-ipv6-10, sg 1, JP 3].
                json.decodeFromString(ProxyDetailResponse.serializer(), body)
                    .all
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .filterNot { it.equals("DIRECT", ignoreCase = true) }
                    .filterNot { it.equals("REJECT", ignoreCase = true) }
                    .distinctBy { it.lowercase(Locale.ROOT) }
                    .sortedWith(proxyCandidateComparator())
                    .take(topK)
                    .ifEmpty { listOf(selector) }
            }
        }.onFailure { throwable ->
            Log.w(
                LOG_TAG,
                "mihomo_candidates_failed selector=${selector.logSafe()} reason=${throwable.javaClass.simpleName}",
            )
        }.getOrDefault(listOf(selector))
    }

    // Returns the controller's reported delay in ms for one proxy, or 0 for a non-positive value,
    // an error status or any failure.
    private fun delayForProxy(
        controllerAddress: String,
        secret: String,
        proxyName: String,
        timeoutMs: Int,
        testUrl: String,
    ): Long {
        val encodedProxy = Uri.encode(proxyName)
        // The whole test URL is encoded, so its own ':', '/', '?' and '&' do not split the query
        // string.
        val encodedUrl = Uri.encode(testUrl)
        val request = Request.Builder()
            .url("http://$controllerAddress/proxies/$encodedProxy/delay?timeout=$timeoutMs&url=$encodedUrl")
            .header("Authorization", "Bearer $secret")
            .get()
            .build()
        return runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(LOG_TAG, "mihomo_delay_failed proxy=${proxyName.logSafe()} status=${response.code}")
                    return@use 0L
                }
                val body = response.body!!.string()
                json.decodeFromString(ControllerDelayResponse.serializer(), body)
                    .delay
                    .takeIf { it > 0 }
                    ?.toLong()
                    ?: 0L
            }
        }.onFailure { throwable ->
            Log.w(LOG_TAG, "mihomo_delay_failed proxy=${proxyName.logSafe()} reason=${throwable.javaClass.simpleName}")
        }.getOrDefault(0L)
    }

    private companion object {
        const val LOG_TAG = "ZalviFenRuntime"
        const val DEFAULT_TEST_URL = "https://cp.cloudflare.com/generate_204"
        const val DEFAULT_TIMEOUT_MS = 5_000
        const val DEFAULT_TOP_K = 3
        const val MAX_TIMEOUT_MS = 10_000
        const val MAX_TOP_K = 5
        const val MIN_TIMEOUT_MS = 1_000
        const val STARTUP_DELAY_MS = 1_200L
    }
}
