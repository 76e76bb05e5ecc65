/*
 * Measures each selector's latency by starting a standalone core process with a generated config,
 * waiting for its local controller to answer, then asking the controller for every selector's
 * delay in parallel. testSelectors normalises the selectors, installs the binary, picks a free
 * port and a random secret, writes the YAML into the cache directory and starts the process. It
 * then polls /version and fans out delay requests, keeping only positive results. Every controller
 * request goes through the one OkHttpClient and carries the run's secret as a bearer token. Once
 * the process has started, it is stopped and the config deleted on every exit path.
 */
package com.zalvifen.v2ray.vpn

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.net.Proxy
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default client uses Proxy.NO_PROXY so loopback calls go straight to the core; callTimeout
 * caps each whole request at 6 s.
 */
class MihomoLatencyTester(
    private val context: Context,
    private val assetInstaller: MihomoAssetInstaller = MihomoAssetInstaller(context),
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(6, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json {
        /**
         * Only the delay field is read, so extra fields in controller replies must not make
         * decoding fail.
         */
        ignoreUnknownKeys = true
    },
) {
    suspend fun testSelectors(
        coreConfigPayload: String,
        selectors: List<String>,
        dnsProfile: DnsProfile,
        dnsOverride: DnsUserOverride,
        testUrl: String = DEFAULT_TEST_URL,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ): Map<String, Long> = withContext(Dispatchers.IO) {
        // Trims, drops blanks and removes duplicates, e.g. [" A", "A", ""] becomes ["A"], so each
        // group is tested once and result keys are the trimmed names.
        val uniqueSelectors = selectors.map(String::trim).filter(String::isNotBlank).distinct()
        // Returns before anything is installed, written or started.
        if (coreConfigPayload.isBlank() || uniqueSelectors.isEmpty()) {
            Log.i(
                "ZalviFenRuntime",
                "latency_test_skip selectors=${uniqueSelectors.size} core_config=${coreConfigPayload.isNotBlank()}",
            )
            return@withContext emptyMap()
        }

        val coreBinary = assetInstaller.install()
        // A port the OS picked and then released, so the core can bind it as its controller
        // address.
        val controllerPort = freeLocalPort()
        // A fresh secret per run, shared by the config and every request below.
        val secret = randomSecret()
        val workDir = File(context.cacheDir, "mihomo-latency").apply { mkdirs() }
        val configFile = File(workDir, "latency-test.yaml").apply {
            writeText(
                MihomoConfigBuilder.buildLatencyTest(
                    coreConfigPayload = coreConfigPayload,
                    controllerAddress = "127.0.0.1:$controllerPort",
                    controllerSecret = secret,
                    dnsProfile = dnsProfile,
                    dnsOverride = dnsOverride,
                ),
            )
        }

        Log.i(
            "ZalviFenRuntime",
            "latency_test_start selectors=${uniqueSelectors.size} controller=127.0.0.1:$controllerPort",
        )

        // A pid of zero or less means the start failed; this return comes before the try block, so
        // stop is not called.
        val pid = MihomoNativeProcess.startStandalone(coreBinary.absolutePath, workDir.absolutePath, configFile.absolutePath)
        if (pid <= 0) {
            Log.w("ZalviFenRuntime", "latency_test_failed reason=start_failed selectors=${uniqueSelectors.size}")
            return@withContext emptyMap()
        }
        // The finally block stops the process on early return, exception or coroutine cancellation
        // alike.
        try {
            // Polls for up to 80 attempts 150 ms apart (about 12 s of waiting, plus request time).
            if (!waitForController(controllerPort, secret)) {
                Log.w("ZalviFenRuntime", "latency_test_failed reason=controller_not_ready selectors=${uniqueSelectors.size}")
                return@withContext emptyMap()
            }
            // Each async child runs on the inherited IO dispatcher; delayForSelector turns its own
            // errors into null, so one failing selector does not cancel the others.
            coroutineScope {
                uniqueSelectors
                    .map { selector ->
                        async {
                            val delay = delayForSelector(
                                port = controllerPort,
                                secret = secret,
                                selector = selector,
                                testUrl = testUrl,
                                timeoutMs = timeoutMs,
                            )
                            // A null delay is kept here and dropped by mapNotNull, so failed
                            // selectors are absent from the map rather than mapped to a value.
                            selector to delay
                        }
                    }
                    .awaitAll()
                    .mapNotNull { (selector, delay) -> delay?.let { selector to it } }
                    .toMap()
                    .also { results ->
                        Log.i(
                            "ZalviFenRuntime",
                            "latency_test_done selectors=${uniqueSelectors.size} success=${results.size}",
                        )
                    }
            }
        } finally {
            MihomoNativeProcess.stop(pid)
            // runCatching keeps a failed delete from replacing the result or the exception already
            // in flight.
            runCatching { configFile.delete() }
        }
    }

    private suspend fun waitForController(port: Int, secret: String): Boolean {
        repeat(80) {
            if (controllerReady(port, secret)) {
                return true
            }
            delay(150)
        }
        return false
    }

    // Any exception, such as a refused connection while the core is still starting, counts as not
    // ready.
    private fun controllerReady(port: Int, secret: String): Boolean =
        runCatching {
            val request = Request.Builder()
                .url("http://127.0.0.1:$port/version")
                .header("Authorization", "Bearer $secret")
                .get()
                .build()
            httpClient.newCall(request).execute().use { response -> response.isSuccessful }
        }.getOrElse { false }

    private fun delayForSelector(
        port: Int,
        secret: String,
        selector: String,
        testUrl: String,
        timeoutMs: Int,
    ): Long? {
        // Percent-encodes both values, so a name like "HK Group" becomes "HK%20Group" in one path
        // segment and the test URL's own ? and & do not split this query.
        val encodedSelector = Uri.encode(selector)
        val encodedUrl = Uri.encode(testUrl)
        val request = Request.Builder()
            .url("http://127.0.0.1:$port/group/$encodedSelector/delay?url=$encodedUrl&timeout=$timeoutMs")
            .header("Authorization", "Bearer $secret")
            .get()
            .build()
        // Every failure ends as null, and only the exception's class name is logged.
        return runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(
                        "ZalviFenRuntime",
                        "latency_test_selector_failed selector=${selector.logSafe()} status=${response.code}",
                    )
                    // Because runCatching and use are inline, this returns null from
                    // delayForSelector itself; use still closes the response.
                    return null
                }
                // A missing body throws inside runCatching and yields null; a delay of 0 or less
                // is treated as failure, e.g. 0 gives null and 143 gives 143L.
                json.decodeFromString<SelectorDelayResponse>(response.body!!.string()).delay
                    .takeIf { it > 0 }
                    ?.toLong()
                    ?.also { delay ->
                        Log.i(
                            "ZalviFenRuntime",
                            "latency_test_selector_ok selector=${selector.logSafe()} delay_ms=$delay",
                        )
                    }
                    ?: run {
                        Log.w(
                            "ZalviFenRuntime",
                            "latency_test_selector_failed selector=${selector.logSafe()} reason=empty_delay",
                        )
                        null
                    }
            }
        }.getOrElse { error ->
            Log.w(
                "ZalviFenRuntime",
                "latency_test_selector_failed selector=${selector.logSafe()} reason=${error.javaClass.simpleName}",
            )
            null
        }
    }

    // Binding port 0 lets the OS choose a port; use closes the socket before the number is
    // returned.
    private fun freeLocalPort(): Int =
        ServerSocket(0).use { socket ->
            socket.reuseAddress = true
            socket.localPort
        }

    // 24 random bytes encode to exactly 32 URL-safe Base64 characters without padding, fit for an
    // Authorization header.
    private fun randomSecret(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private companion object {
        const val DEFAULT_TEST_URL = "https://cp.cloudflare.com/generate_204"
        /**
         * Passed to the controller as its timeout query parameter, in milliseconds.
         */
        const val DEFAULT_TIMEOUT_MS = 5000
    }
}
