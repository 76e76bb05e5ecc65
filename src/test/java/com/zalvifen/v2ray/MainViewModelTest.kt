/*
 * Checks MainViewModel directly, building a fresh model from its Factory with the application's
 * shared AppContainer objects. Every model in a test shares the same repository, stores and saved
 * session, so a new model restores the sign-in and reads cached latency written by an earlier one.
 * Actions are called on the model and results are read from uiState. await polls uiState while
 * idling the main looper, where the model's results are delivered. Sign-in goes through the e-mail
 * code path, and servers come from an ActiveRuntimeConfig written to the repository; each test
 * then covers one area such as server rules, the VPN service, diagnostics, latency, purchases,
 * settings or updates.
 */
package com.zalvifen.v2ray

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalvifen.v2ray.api.AndroidPurchaseReceipt
import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.JsonValue
import com.zalvifen.v2ray.api.VpnNode
import com.zalvifen.v2ray.api.VpnNodeConfig
import com.zalvifen.v2ray.api.XraySetting
import com.zalvifen.v2ray.billing.InAppPurchaseEvent
import com.zalvifen.v2ray.data.ActiveRuntimeConfig
import com.zalvifen.v2ray.data.RuntimeCacheStore
import com.zalvifen.v2ray.data.ServerLatencySummary
import com.zalvifen.v2ray.data.TcpProbeCandidate
import com.zalvifen.v2ray.data.TcpProbeGroup
import com.zalvifen.v2ray.data.TcpProbeList
import com.zalvifen.v2ray.push.AppNotification
import com.zalvifen.v2ray.update.AppUpdateDownloadWorker
import com.zalvifen.v2ray.vpn.VpnConnectionState
import com.zalvifen.v2ray.vpn.ZalviFenService
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.BackendStub
import stubs.backend.SignedDocuments
import stubs.backend.StoreKey
import stubs.backend.hex
import stubs.backend.sha256

/**
 * Each job through MainViewModel as MainActivity builds it (its Factory with AppContainer's objects), against the
 * local backend, core and device stand-ins: the state after each action and the messages the code gives.
 */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    /**
     * The application's container is shared by every model built in this class.
     */
    private val app = RuntimeEnvironment.getApplication() as ZalviFenApplication
    private val container = app.container

    /**
     * Each call builds a new model over the same container objects, much like a restart with the
     * same saved data.
     */
    private fun model(): MainViewModel = MainViewModel.Factory(
        container.repository,
        container.deviceIdentity,
        container.appSettingsStore,
        container.vpnRuntimeStore,
        container.notificationStore,
        container.debugDiagnosticsStore,
        app,
    ).create(MainViewModel::class.java)

    /** Runs the main looper until [done] holds for the state. */
    private fun MainViewModel.await(what: String, timeoutMs: Long = 20_000, done: (MainUiState) -> Boolean): MainUiState {
        // A deadline on the wall clock; the default is 20 s.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs queued main-looper work so posted state updates land before the check.
            shadowOf(Looper.getMainLooper()).idle()
            // Returns the snapshot that satisfied the condition, not a later one.
            uiState.value.let { if (done(it)) return it }
            // The failure message includes the last state to help find the step that stalled.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${uiState.value}" }
            // Short sleep so background work off the main looper can progress between polls.
            Thread.sleep(20)
        }
    }

    private fun MainViewModel.awaitMessage(expected: String): MainUiState = await("message '$expected'") { it.message == expected }

    /** Signs in by e-mail with the code the backend mailed, as the sign-in screen does. */
    private fun MainViewModel.signIn(email: String): MainUiState {
        // Wait out the startup load, or the fields set below could be overwritten.
        await("start") { !it.loading }
        updateEmail(email)
        requestCode()
        await("code step") { it.loginStep == LoginStep.Code }
        updateCode(BackendStub.lastCode(email)!!)
        verify()
        // Also waits for the sign-in's server refresh to end, so later steps do not race it.
        return await("signed in as $email") { it.signedIn && it.user?.email == email && !it.loading && !it.refreshingServers }
    }

    /**
     * Two socks5 proxies on local ports. PROXY selects between groups named JP-Tokyo and
     * US-SanJose, matching the selectors that node builds for jp and us.
     */
    private val corePayload = """
        proxies:
          - {name: jp-a, type: socks5, server: 127.0.0.1, port: 1}
          - {name: us-a, type: socks5, server: 127.0.0.1, port: 2}
        proxy-groups:
          - {name: PROXY, type: select, proxies: [JP-Tokyo, US-SanJose]}
          - {name: JP-Tokyo, type: select, proxies: [jp-a]}
          - {name: US-SanJose, type: select, proxies: [us-a]}
        rules:
          - MATCH,PROXY
    """.trimIndent()

    /**
     * The selector joins country and city with spaces removed; for example US and "San Jose" give
     * "US-SanJose".
     */
    private fun node(id: Int, country: String, city: String, valid: Boolean = true) = VpnNodeConfig(
        node = VpnNode(id, "$city node", countryCode = country, region = country, city = city, isValid = valid),
        config = JsonValue.ObjectValue(emptyMap()),
        setting = XraySetting(),
        selector = "$country-${city.replace(" ", "")}",
    )

    private val jp = node(1, "JP", "Tokyo")
    private val us = node(2, "US", "San Jose")
    /**
     * Marked not valid; its selector SG-Singapore has no group in corePayload.
     */
    private val closed = node(3, "SG", "Singapore", valid = false)

    /**
     * Gives a signed-in model the servers of an earlier session: the CDN sync ends at the blanked resolver literal,
     * so refreshServers falls back to the saved active config.
     */
    private fun MainViewModel.loadSavedServers(): MainUiState {
        // Writes the three saved servers and the payload with version code 7 as the active config.
        runBlocking {
            container.repository.writeActiveRuntimeConfig(
                ActiveRuntimeConfig(listOf(jp, us, closed), CoreConfigResponse(payload = corePayload, versionCode = 7)),
            )
        }
        refreshServers()
        // Four entries are expected: the three saved servers plus the global auto-select entry,
        // which comes first.
        return await("servers") { it.nodes.size == 4 && !it.refreshingServers }
    }

    @Test
    fun emailSignInRestoresTheSessionRefreshesAndSignsOut() {
        val vm = model()
        // A fresh install starts signed out once loading ends.
        assertFalse(vm.await("start") { !it.loading }.signedIn)
        vm.updateEmail("not-an-email")
        vm.requestCode()
        // The address is refused before any request, with only a message.
        vm.awaitMessage("Enter a valid email address.")

        val email = "vm-email@mail.example"
        vm.updateEmail(email)
        vm.requestCode()
        // The success message is shown at the moment the step moves to code entry.
        assertEquals("Verification code sent.", vm.await("code step") { it.loginStep == LoginStep.Code }.message)
        vm.updateCode("000000")
        vm.verify()
        // A wrong code gives its own message and does not sign in.
        vm.awaitMessage("The verification code is incorrect.")
        assertFalse(vm.uiState.value.signedIn)
        vm.updateCode(BackendStub.lastCode(email)!!)
        vm.verify()
        val signedIn = vm.await("signed in") { it.signedIn && it.user?.email == email && !it.loading }
        // The e-mail field is cleared once signed in.
        assertEquals("", signedIn.email)
        // The server list ends at the blanked resolver literal: the code's own error is shown.
        vm.awaitMessage("Runtime artifact sync failed.")

        // The next start restores the session and the cached account.
        val restored = model().await("restored") { it.signedIn && it.user?.email == email }
        // The same account, judged by its uuid.
        assertEquals(signedIn.user!!.uuid, restored.user!!.uuid)

        // An expired access token is refreshed on the way.
        BackendStub.expireAccessTokens()
        // A missing sync time counts as 0, so any sync after this passes the check below.
        val before = vm.uiState.value.userSyncedAtMillis ?: 0L
        vm.refreshHome()
        // The refresh still gets the user after the token expiry, so the access token was renewed
        // on the way.
        assertEquals(email, vm.await("user refreshed") { (it.userSyncedAtMillis ?: 0L) > before }.user?.email)
        assertTrue(vm.uiState.value.signedIn)

        vm.requestSignOut()
        // Signing out also clears the user and the server list.
        val out = vm.await("signed out") { !it.signedIn }
        assertNull(out.user)
        assertTrue(out.nodes.isEmpty())
    }

    @Test
    fun googleAndPasskeySignInAndThePasskeyList() {
        val vm = model()
        vm.await("start") { !it.loading }
        // An unreadable Google token is refused with the backend's error code in the message.
        vm.signInWithGoogle("not-a-google-token")
        vm.awaitMessage("Authentication failed with code 4.")
        assertFalse(vm.uiState.value.signedIn)
        // BackendStub mints a token the backend accepts for this address.
        vm.signInWithGoogle(BackendStub.mintGoogleIdToken("vm-google@gmail.com"))
        vm.await("google signed in") {
            it.signedIn && it.user?.email == "vm-google@gmail.com" && !it.loading && !it.refreshingServers
        }

        vm.loadPasskeys()
        // A new account has no passkeys.
        assertEquals(emptyList<Any>(), vm.await("passkeys") { !it.passkeysLoading }.passkeys)
        // runBlocking because the options request is a suspend call.
        val registration = runBlocking { vm.requestPasskeyRegistrationOptions() }
        assertTrue(registration.sessionId.isNotBlank())
        // "{}" is not a credential response, so the backend rejects the registration.
        vm.registerPasskey(registration.sessionId, "{}")
        vm.await("registration refused") { it.message?.startsWith("Passkey rejected") == true }
        // Deleting an unknown id fails with a generic message.
        vm.deletePasskey("no-such-passkey")
        vm.awaitMessage("Request failed.")

        vm.requestSignOut()
        vm.await("signed out") { !it.signedIn }
        // Passkey options can be fetched while signed out.
        val options = runBlocking { vm.requestPasskeyOptions() }
        // An assertion for a credential id the backend does not know fails authentication.
        vm.signInWithPasskey(options.sessionId, """{"id":"unknown","response":{}}""")
        vm.awaitMessage("Authentication failed with code 4.")
        assertFalse(vm.uiState.value.signedIn)
    }

    /** A model signed in as [email] with the saved servers; [rules] runs on it, then it signs out. */
    private fun withServers(email: String, rules: MainViewModel.(MainUiState) -> Unit) = model().run {
        // Each call signs in on a new model; the sign-out at the end means the next call starts
        // signed out.
        signIn(email)
        rules(loadSavedServers())
        requestSignOut()
        await("signed out") { !it.signedIn }
    }

    /** Picks a server in the menu, under its rules (onSelectAvailableServer). */
    private fun MainViewModel.choose(nodeId: Int) = onSelectAvailableServer(nodeId, uiState.value, ::selectNode, ::openPurchase) {}

    @Test
    fun accountRulesForConnectingAndChoosingServers() {
        // Trial: only the global auto-select entry may be chosen; it is also the default.
        withServers("vm-trial@mail.example") { servers ->
            val auto = servers.nodes.first()
            // The first listed entry is the global auto-select one, and a trial account starts on
            // it.
            assertTrue(auto.isGlobalAutoSelectNode())
            assertEquals(auto.node.id, servers.selectedNodeId)
            choose(jp.node.id)
            // Choosing a specific server as a trial sends to purchase, and the selection stays on
            // auto-select.
            assertEquals(AppScreen.Purchase, uiState.value.screen)
            assertEquals(auto.node.id, uiState.value.selectedNodeId)
            closePurchase()
            // A trial on auto-select may still start the VPN.
            assertTrue(ensureVpnStartAllowed())
        }
        // Paid: any available server, kept for the next start; one that is not available sends to purchase.
        withServers("paid@mail.example") {
            choose(jp.node.id)
            // A paid account's choice is applied at once.
            assertEquals(jp.node.id, uiState.value.selectedNodeId)
            // The choice is saved asynchronously, so the test waits for the repository to have it.
            await("saved") { runBlocking { container.repository.readSelectedNodeId() } == jp.node.id }
            choose(closed.node.id)
            // A server that is not valid sends even a paid account to purchase.
            assertEquals(AppScreen.Purchase, uiState.value.screen)
        }
        // Expired: every choice sends to purchase, and connecting shows why for 10 s.
        withServers("expired@mail.example") { servers ->
            choose(servers.nodes.first().node.id)
            assertEquals(AppScreen.Purchase, uiState.value.screen)
            // Refused for an expired account, and the refusal sets the message checked next.
            assertFalse(ensureVpnStartAllowed())
            val blocked = "Service date has expired. Please renew and try again."
            awaitMessage(blocked)
            // Starts the 10 s display of the reason.
            onAccountConnectBlocked(blocked)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9))
            // After 9 s, fewer than 10 have passed and the message is still shown.
            assertEquals(blocked, uiState.value.message)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            // Two more seconds make 11, past the 10 s display, so the message is cleared.
            assertNull(uiState.value.message)
        }
    }

    @Test
    fun vpnConnectsThroughTheServiceAndDisconnects() {
        val vm = model()
        vm.signIn("paid@mail.example")
        vm.loadSavedServers()
        // selectNode directly, bypassing the menu rules that choose applies.
        vm.selectNode(jp.node.id)
        // The user's consent to the VPN: no permission screen is needed.
        ShadowVpnService.setPrepareResult(null)
        // Null means the system needs no consent screen before starting.
        assertNull(vm.prepareVpnIntent())
        vm.toggleVpn()
        // The first toggle starts the service; the wait takes the intent the model sent.
        val start = vm.let {
            var intent: android.content.Intent? = null
            it.await("start intent") { intent = shadowOf(app).nextStartedService; intent != null }
            intent!!
        }
        assertEquals(ZalviFenService::class.java.name, start.component?.className)
        // The runtime store records the chosen node's selector before the service runs.
        assertEquals(jp.selector, runBlocking { container.vpnRuntimeStore.current() }?.selector)

        // Android starts the service with that intent; its status broadcasts reach the model.
        val service = Robolectric.buildService(ZalviFenService::class.java, start).create().startCommand(0, 1)
        // Failed also ends the wait, so a failure shows at once; the assertion below then prints
        // its message.
        val connected = vm.await("connected", 30_000) {
            it.vpnState == VpnConnectionState.Connected || it.vpnState == VpnConnectionState.Failed
        }
        assertEquals(connected.message, VpnConnectionState.Connected, connected.vpnState)
        // A connection records its start time.
        assertNotNull(connected.connectedAtMillis)

        vm.toggleVpn()
        val stop = vm.let {
            var intent: android.content.Intent? = null
            it.await("stop intent") { intent = shadowOf(app).nextStartedService; intent != null }
            intent!!
        }
        // The stop intent goes to the same service instance, with startId 2.
        service.withIntent(stop).startCommand(0, 2)
        // Disconnecting clears the connection start time.
        assertNull(vm.await("disconnected", 30_000) { it.vpnState == VpnConnectionState.Disconnected }.connectedAtMillis)
        // The stored runtime config is removed once the VPN is down.
        vm.await("runtime config cleared") { runBlocking { container.vpnRuntimeStore.current() } == null }
    }

    @Test
    fun resetConfigClearCacheAndDebugDiagnostics() {
        val vm = model()
        vm.signIn("vm-reset@mail.example")
        vm.loadSavedServers()
        // Resetting falls back to the saved active config.
        vm.resetConfig()
        vm.awaitMessage("Config reset. Using last active config.")
        val yaml = File(app.filesDir, "mihomo-wahoo.yaml")
        // The config file rebuilt from corePayload contains its PROXY group.
        assertTrue(yaml.readText().contains("PROXY"))

        vm.refreshDebugDiagnostics()
        // updatedAtMillis above 0 marks diagnostics that have been loaded at least once.
        val debug = vm.await("diagnostics") { it.debugDiagnostics.updatedAtMillis > 0 && !it.debugDiagnosticsLoading }.debugDiagnostics
        // The manifest reports version code 7, written by loadSavedServers.
        assertTrue(debug.manifest.contains("core_config_version_code: 7"))
        // The Config YAML diagnostics show the same text as the file on disk.
        assertEquals(yaml.readText(), debug.configYaml)

        // A file in a subfolder of the cache dir, to show that clearing reaches nested files.
        val cached = File(app.cacheDir, "scratch/file.bin").apply { parentFile!!.mkdirs(); writeText("x") }
        vm.clearCache()
        vm.awaitMessage("Cache cleared.")
        assertFalse(cached.exists())
    }

    @Test
    fun latencyComesFromTheCoreOrTcpAndIsKeptForItsTtl() {
        val vm = model()
        vm.signIn("paid@mail.example")
        vm.loadSavedServers()
        // Port 0 takes a free local port; the open socket lets TCP connects to it succeed.
        val probe = ServerSocket(0)
        runBlocking {
            // Only a Tokyo group is written, with one candidate at the probe's port.
            RuntimeCacheStore(app, Json).writeTcpProbeList(
                TcpProbeList(
                    groups = listOf(TcpProbeGroup("JP:Tokyo", "JP", candidates = listOf(TcpProbeCandidate("p1", "127.0.0.1", probe.localPort)))),
                ),
            )
        }
        // The core stand-in cannot reach its test URL, so the core test fails and TCP measures Tokyo.
        vm.refreshLatency("")
        // Up to 60 s, since the core test has to fail before TCP is tried.
        val measured = vm.await("latency", 60_000) { !it.refreshingLatency && it.localLatencyBySelector.isNotEmpty() }
        assertTrue(measured.localLatencyBySelector[jp.selector]!! > 0)
        // US has no probe group, so it gets no measurement.
        assertNull(measured.localLatencyBySelector[us.selector])
        val urlTest = runBlocking { container.repository.readServerUrlTest(jp.selector) }!!
        // The failed core URL test is put on a 15 min cooldown: 15 × 60,000 = 900,000 ms after it
        // was stored.
        assertTrue(urlTest.cooldownUntilMillis - urlTest.updatedAtMillis == 15 * 60_000L)

        // Within 6 h the stored result is shown without measuring again.
        probe.close()
        val tcp = runBlocking { container.repository.readTcpLatency(jp.selector) }!!
        val fresh = model()
        fresh.await("restored") { it.signedIn && it.nodes.isNotEmpty() }
        fresh.refreshLatency(jp.selector)
        // The fresh model shows the stored latency unchanged.
        assertEquals(tcp.lastLatency, fresh.await("cached") { it.localLatencyBySelector.isNotEmpty() }.localLatencyBySelector[jp.selector])

        // After 6 h it is measured again; the failure is not retried for 15 min.
        runBlocking { container.repository.writeTcpLatency(tcp.copy(updatedAtMillis = tcp.updatedAtMillis - 6 * 3_600_000L)) }
        val retest = model()
        retest.await("restored") { it.signedIn && it.nodes.isNotEmpty() }
        // The stored result is now 6 h older, so this request measures again.
        retest.refreshLatency(jp.selector)
        retest.await("tested") { !it.refreshingLatency }
        retest.await("failure stored") {
            val stored = runBlocking { container.repository.readTcpLatency(jp.selector) }
            // A failure is stored as latency 0 with a cooldown end still in the future.
            stored != null && stored.lastLatency == 0L && stored.cooldownUntilMillis > System.currentTimeMillis()
        }
        // The failed measurement shows no latency for Tokyo.
        assertNull(retest.uiState.value.localLatencyBySelector[jp.selector])
    }

    @Test
    fun playReceiptsRmbCheckoutAndAccountDelete() {
        val vm = model()
        // The account before any purchase, compared after the grant and the deletion.
        val before = vm.signIn("vm-buyer@mail.example").user!!
        vm.loadSavedServers()
        fun receipt(product: String, token: String) = AndroidPurchaseReceipt(
            orderId = "GPA.$token", packageName = app.packageName, productId = product, purchaseTimeMillis = 1L, purchaseState = 1,
            purchaseToken = token, quantity = 1, isAutoRenewing = true, isAcknowledged = false,
            originalJson = """{"purchaseToken":"$token"}""", signature = "sig",
        )
        // A product id the backend does not sell.
        val unknown = InAppPurchaseEvent.Received(receipt("com.zalvifen.day", "t-unknown"))
        vm.onPurchaseEvent(unknown, "Purchase received. We are confirming your service.")
        // The event itself is kept in state before the backend answers.
        assertEquals(unknown, vm.await("event") { it.purchaseEvent != null }.purchaseEvent)
        vm.awaitMessage("Unknown product.")
        vm.onPurchaseEvent(InAppPurchaseEvent.Received(receipt("com.zalvifen.month", "t-forged")), "Purchase received.")
        // A token that Play has no record of is refused.
        vm.awaitMessage("Purchase not found on Google Play.")
        // Google Play records the test's paid purchase; its receipt is granted.
        BackendStub.recordPlayPurchase("t-month", "com.zalvifen.month")
        vm.onPurchaseEvent(InAppPurchaseEvent.Received(receipt("com.zalvifen.month", "t-month")), "Purchase received.")
        vm.awaitMessage("Purchase confirmed.")
        // The refresh that the confirmation starts ends before the account is deleted, so that it puts no user back.
        val after = vm.await("paid") { it.user!!.usergroup == 1 && !it.refreshingServers }.user!!
        // At least 29 days more, in seconds: 29 × 86,400 = 2,505,600.
        assertTrue(after.expireTime >= before.expireTime + 29 * 86_400L)
        vm.onPurchaseEvent(InAppPurchaseEvent.Canceled, "Purchase canceled.")
        // A cancel only shows the text passed in.
        vm.awaitMessage("Purchase canceled.")

        val plans = runBlocking { vm.rmbPaymentPlans() }.getOrThrow()
        // The RMB plans come in this sku order.
        assertEquals(listOf("rmb.month", "rmb.quarter", "rmb.year"), plans.map { it.sku })
        val checkout = runBlocking { vm.createAlphaPayCheckout("rmb.year", AlphaPayType.Alipay.apiValue, "wahooez://payment-status") }
        assertTrue(checkout.getOrThrow().startsWith("https://v3.app-host.example/pay/"))
        // An unknown sku fails with the backend's message.
        assertEquals("Unknown plan.", runBlocking { vm.createAlphaPayCheckout("rmb.none", "ALIPAY", "") }.exceptionOrNull()?.message)

        vm.deleteAccount()
        assertNull(vm.await("deleted") { !it.signedIn }.user)
        // Signing in again creates a new uuid, so the account was removed, not just signed out.
        assertNotEquals(before.uuid, model().signIn("vm-buyer@mail.example").user!!.uuid)
    }

    @Test
    fun settingsLanguageInboxPushAndInstaller() {
        val vm = model()
        vm.signIn("vm-settings@mail.example")
        vm.setAppLanguage(AppLanguage.SimplifiedChinese)
        // Several settings are changed together; the wait below ends once the last one has landed.
        vm.setVpnMode(RoutingMode.Global)
        vm.updateSettings { it.copy(ipv6Enabled = false) }
        val settings = vm.await("settings") { it.appSettings.ipv6Enabled == false }.appSettings
        assertEquals(AppLanguage.SimplifiedChinese, settings.appLanguage)
        assertEquals(RoutingMode.Global, settings.routingMode)
        // The chosen language maps to the zh-CN tag.
        assertEquals("zh-CN", vm.currentLanguageTag())
        vm.launchAppUpdateInstaller()
        // Without a ready sideload update, the installer is refused, with an error in the chosen
        // language.
        assertEquals("只有直接安装包版本支持 APK 更新。", vm.await("installer") { it.appUpdate.error != null }.appUpdate.error)

        var uploaded = 0
        vm.registerPushToken("fcm-token-1") { uploaded++ }
        // The blank token is not uploaded, so the count is expected to reach exactly one.
        vm.registerPushToken("") { uploaded++ }
        vm.await("uploaded") { uploaded == 1 }

        // The notification goes into the store directly, and the model's inbox follows the store.
        runBlocking { container.notificationStore.add(AppNotification("n1", "Hello", "Body")) }
        // A new notification starts unread.
        assertFalse(vm.await("inbox") { it.notifications.size == 1 }.notifications.single().read)
        vm.markNotificationRead("n1")
        vm.await("read") { it.notifications.single().read }
        vm.clearNotifications()
        vm.await("cleared") { it.notifications.isEmpty() }
        // The settings store outlives the test's application: leave it as found.
        vm.updateSettings { AppSettings() }
        // Restores defaults only after the reset has reached state.
        vm.await("defaults") { it.appSettings == AppSettings() }
    }

    @Test
    fun updateIsCheckedDownloadedVerifiedAndHandedToTheInstaller() {
        val vm = model()
        // The update host offers a newer sideload package, so the check starts its download; the test driver meets
        // the work's network constraint.
        vm.checkAppUpdate()
        val workManager = WorkManager.getInstance(app)
        val tag = AppUpdateDownloadWorker::class.java.name
        vm.await("download") { workManager.getWorkInfosByTag(tag).get().isNotEmpty() }
        // Releases every tagged work item; otherwise the download waits on its constraint.
        workManager.getWorkInfosByTag(tag).get().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        val ready = vm.await("ready") { it.appUpdate.readyToInstall }.appUpdate
        assertEquals(100, ready.progress)
        // The ready text arrives in the error field.
        assertEquals("Update is ready to install.", ready.error)
        val policy = ready.policy!!
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The single notification names the version from the policy.
        assertEquals("Version ${policy.latestVersionName} is ready to install.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Once the user lets the app install packages, the installer gets the verified file through the FileProvider.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // True means the installer activity was started.
        assertTrue(vm.launchAppUpdateInstaller())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The downloaded file is located by the policy's version code.
        val file = AppUpdateDownloadWorker.apkFile(app, policy.latestVersionCode)
        // The content URI uses the app's fileprovider authority and the updates path, with the
        // file's name.
        assertEquals("content://${app.packageName}.fileprovider/updates/updates/${file.name}", intent.data.toString())
        // The bytes read through the provider are the downloaded file's bytes.
        assertArrayEquals(file.readBytes(), app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })

        // A package signed by another key (the stand-in server's TLS key), though its digest is the policy's: refused.
        val other = SignedDocuments.updatePackage(app.packageName, policy.latestVersionName, StoreKey(File("target/tls/server.p12"), "server"))
        // The downloaded file is overwritten with the package signed by the other key.
        file.writeBytes(other)
        val manifest = policy.manifest!!
        // The digests are rewritten to match the new bytes, so only the signature check can refuse
        // it.
        val files = manifest.files.mapValues { it.value.copy(sha256 = hex(sha256(other))) }
        // The policy is replaced directly in the model's state, without another update check.
        vm._uiState.update { it.copy(appUpdate = it.appUpdate.copy(policy = policy.copy(manifest = manifest.copy(files = files)))) }
        assertFalse(vm.launchAppUpdateInstaller())
        assertEquals("Update APK signing certificate mismatch.", vm.uiState.value.appUpdate.error)
        // No installer activity was started after the refusal.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
