/*
 * Drives whole VPN sessions under Robolectric: VpnController sends service intents, deliver hands
 * each to ZalviFenService, and statuses records every VpnRuntimeStatus the controller emits. One
 * test starts a real core process, polls its controller with the secret read from the written
 * config, then checks that disconnect ends the process and empties the runtime store; another
 * forces each start-up failure and its health error; the third runs MihomoLatencyTester. The
 * status list and the core handle are shared per test and released in stopWatching.
 */
package com.zalvifen.v2ray.vpn

import android.content.Intent
import android.os.Looper
import android.system.Os
import com.zalvifen.v2ray.AppSettings
import com.zalvifen.v2ray.ZalviFenApplication
import com.zalvifen.v2ray.api.JsonValue
import com.zalvifen.v2ray.api.VpnNode
import com.zalvifen.v2ray.api.VpnNodeConfig
import com.zalvifen.v2ray.api.XraySetting
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/**
 * A VPN session as the app runs it: VpnController built as MainViewModel builds it, ZalviFenService started by the
 * intents it sends, the core stand-in at the nativeLibraryDir; and the latency tester as MainViewModel calls it.
 */
@RunWith(RobolectricTestRunner::class)
class VpnSessionTest {
    private val app = RuntimeEnvironment.getApplication() as ZalviFenApplication
    /**
     * Shares the container's vpnRuntimeStore with the service, so the store can be checked empty
     * after disconnect.
     */
    private val controller = VpnController(app, app.container.vpnRuntimeStore)
    private val statuses = mutableListOf<VpnRuntimeStatus>()
    /**
     * The Unconfined dispatcher starts collecting at once, before any test step, so no status is
     * missed; the collection lasts until stopWatching cancels it.
     */
    private val watching = CoroutineScope(Dispatchers.Unconfined).launch { controller.statuses.toList(statuses) }

    /**
     * One socks5 proxy behind two select groups; JP-Tokyo is the group the connected node names
     * and the one MATCH routes to.
     */
    private val payload = """
        proxies:
          - {name: jp-a, type: socks5, server: 127.0.0.1, port: 1}
        proxy-groups:
          - {name: JP-Tokyo, type: select, proxies: [jp-a]}
          - {name: US-SanJose, type: select, proxies: [jp-a]}
        rules:
          - MATCH,JP-Tokyo
    """.trimIndent()

    /** The core a session started; stopped here should a test fail before the app stops it. */
    private var core: ProcessHandle? = null

    @After
    fun stopWatching() {
        watching.cancel()
        // Ends the core process if a test stopped before the app's disconnect did.
        core?.destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Hands the intent [send] starts to the service as Android does; a new service unless [service] is given. */
    private fun deliver(
        service: ServiceController<ZalviFenService>? = null,
        send: suspend () -> Unit,
    ): ServiceController<ZalviFenService> {
        shadowOf(app).clearStartedServices() // the Play Integrity binding made at start-up
        runBlocking { send() }
        val intent = shadowOf(app).nextStartedService
        // A given service controller gets the new intent through withIntent, so disconnect reaches
        // the instance that started the core; otherwise a fresh service is built and created.
        // Idling afterwards runs the work queued on the main looper.
        return (service?.withIntent(intent) ?: Robolectric.buildService(ZalviFenService::class.java, intent).create())
            .startCommand(0, 1).also { idle() }
    }

    private fun connect() = deliver {
        val node = VpnNodeConfig(VpnNode(1, "Tokyo node"), JsonValue.ObjectValue(emptyMap()), XraySetting(), "JP-Tokyo")
        controller.connect(node, AppSettings(), payload, "uuid", DnsProfile.GLOBAL)
    }

    @Test
    fun sessionRunsTheCoreWithTheAppsControllerAndStopsIt() {
        // A null prepare result means consent is already given, so the service can establish its
        // interface.
        ShadowVpnService.setPrepareResult(null)
        val service = connect()
        // The full list is the failure message, so an unexpected state sequence is shown whole.
        assertEquals(
            statuses.toString(),
            listOf(VpnConnectionState.Connecting, VpnConnectionState.Connecting, VpnConnectionState.Connected),
            statuses.map { it.state },
        )

        // The core answers on the controller address with the secret the app wrote into its config.
        val yaml = File(app.filesDir, "mihomo-wahoo.yaml")
        // Matches a top-level quoted key line and returns the text inside the quotes; !! fails the
        // test if the key is absent.
        fun value(key: String) = Regex("^$key: \"(.+)\"$", RegexOption.MULTILINE).find(yaml.readText())!!.groupValues[1]
        val (address, secret) = value("external-controller") to value("secret")
        // The core is found among the test JVM's child processes by an argument equal to the
        // config path.
        core = ProcessHandle.current().children()
            .filter { it.info().arguments().orElse(emptyArray()).contains(yaml.path) }.findFirst().get()
        // Any connection error gives 0, so the loop keeps polling rather than failing while the
        // controller starts.
        fun version() = runCatching {
            (URL("http://$address/version").openConnection() as HttpURLConnection)
                .apply { setRequestProperty("Authorization", "Bearer $secret") }.responseCode
        }.getOrDefault(0)
        // The service reports Connected 300 ms after the start; the controller may come up later.
        val end = System.currentTimeMillis() + 10_000
        // Polls every 100 ms for up to 10 s.
        while (version() != 200) {
            check(System.currentTimeMillis() < end) { "the core's controller did not answer with the app's secret" }
            Thread.sleep(100)
        }

        // It forwards nothing: the traffic read from its controller is zero, and read without failure.
        assertEquals(MihomoTrafficSample(), runBlocking { MihomoControllerClient().trafficSample(address, secret) })
        assertTrue(ShadowLog.getLogsForTag("ZalviFenRuntime").none { "mihomo_traffic_failed" in it.msg })

        deliver(service) { controller.disconnect() }
        // Signal 0 sends nothing and only checks that the pid exists; the call throws once the
        // process is gone.
        assertTrue(runCatching { Os.kill(core!!.pid().toInt(), 0) }.isFailure)
        assertEquals(VpnConnectionState.Disconnected, statuses.last().state)
        assertNull(runBlocking { app.container.vpnRuntimeStore.current() })
    }

    @Test
    fun coreMissingAndInterfaceRefusedFailWithTheirHealthErrors() {
        // The last status, its health pair and controller.lastError must all agree on the failure.
        fun assertFailed(message: String, error: RuntimeHealthError) {
            val failed = statuses.last()
            assertEquals(VpnConnectionState.Failed, failed.state)
            assertEquals(message, failed.message)
            assertEquals(RuntimeHealthState.FAILED to error, failed.health?.state to failed.health?.error)
            assertEquals(message, controller.lastError())
        }
        ShadowVpnService.setPrepareResult(null)
        // With only x86_64 among the ABIs the packaging check fails first; both this and the
        // missing executable below report RULE_ROUTING_FAILED.
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        connect()
        assertFailed("Slim mihomo is currently packaged for arm64-v8a only.", RuntimeHealthError.RULE_ROUTING_FAILED)

        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // An empty temporary directory as nativeLibraryDir leaves no executable to find.
        app.applicationInfo.nativeLibraryDir = Files.createTempDirectory("empty").toString()
        connect()
        assertFailed(
            "Slim mihomo native executable is missing from the packaged native library directory.",
            RuntimeHealthError.RULE_ROUTING_FAILED,
        )

        // No consent: establish() gives no interface.
        ShadowVpnService.setPrepareResult(Intent())
        // Without an interface the service stops itself as well as reporting the failure.
        assertTrue(shadowOf(connect().get()).isStoppedBySelf)
        assertFailed("Android VPN interface could not be established.", RuntimeHealthError.TUN_NOT_VALIDATED)
    }

    @Test
    fun latencyTesterMeasuresGroupsThroughTheCoreAndLeavesOutUnreachableTargets() {
        val tester = MihomoLatencyTester(app)
        fun test(url: String) = runBlocking {
            tester.testSelectors(payload, listOf("JP-Tokyo", "US-SanJose"), DnsProfile.GLOBAL, DnsUserOverride(), testUrl = url)
        }
        val delays = test("https://update.vendor.example/stable/index")
        assertEquals(setOf("JP-Tokyo", "US-SanJose"), delays.keys)
        assertTrue(delays.toString(), delays.values.all { it > 0 })
        // A target on port 1 gives no measurement, and such groups are left out of the map rather
        // than mapped to zero.
        assertEquals(emptyMap<String, Long>(), test("https://update.vendor.example:1/stable/index"))
        // Each run stops its core.
        assertTrue(ProcessHandle.current().children().noneMatch { it.info().arguments().orElse(emptyArray()).any { "latency-test" in it } })
    }
}
