package com.zalvifen.v2ray

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.JsonValue
import com.zalvifen.v2ray.api.VpnNode
import com.zalvifen.v2ray.api.VpnNodeConfig
import com.zalvifen.v2ray.api.XraySetting
import com.zalvifen.v2ray.data.ActiveRuntimeConfig
import com.zalvifen.v2ray.vpn.ZalviFenService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * Home, the server menu, the settings and the account as a person uses them on MainActivity's screens, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityAccountTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val screens = ScreenDriver(compose)

    /**
     * Gives the signed-in account the servers an earlier session saved, then refreshes from the User tab: the CDN
     * sync ends at the blanked resolver literal, so the saved servers are shown.
     */
    private fun ScreenDriver.refreshWithSavedServers() {
        val tokyo = VpnNodeConfig(
            node = VpnNode(1, "Tokyo node", countryCode = "JP", region = "JP", city = "Tokyo", isValid = true),
            config = JsonValue.ObjectValue(emptyMap()),
            setting = XraySetting(),
            selector = "JP-Tokyo",
        )
        runBlocking {
            (RuntimeEnvironment.getApplication() as ZalviFenApplication).container.repository.writeActiveRuntimeConfig(
                ActiveRuntimeConfig(listOf(tokyo), CoreConfigResponse(payload = "proxies: []", versionCode = 7)),
            )
        }
        click("User")
        click("Refresh")
        click("Home")
        compose.onNode(hasContentDescription("Choose server")).performClick()
        waitFor("Tokyo node")
    }

    @Test
    fun connectFromHomeShowsWhyThereIsNoServer() = with(screens) {
        launchSignedIn("ui-connect@gmail.com")
        waitUntil { ShadowToast.showedToast("Runtime artifact sync failed.") }
        click("Tap to connect")
        // The person allows the VPN in the system's consent dialog.
        scenario.onActivity {
            val consent = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(consent.intent, Activity.RESULT_OK, null)
        }
        waitUntil { ShadowToast.showedToast("No server is available.") }
        waitFor("Tap to connect")
    }

    @Test
    fun connectedFromHomeTheConnectionTestPassesUntilDisconnected() = with(screens) {
        launchSignedIn("paid@mail.example", status = "Service active")
        refreshWithSavedServers()
        click("Tokyo node")
        // The device remembers the person's consent to the VPN; Android runs the service with the intents the app sends.
        ShadowVpnService.setPrepareResult(null)
        val app = RuntimeEnvironment.getApplication()
        click("Tap to connect")
        fun started() = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == ZalviFenService::class.java.name }
        var intent: Intent? = null
        waitUntil { intent = started(); intent != null }
        val service = Robolectric.buildService(ZalviFenService::class.java, intent).create().startCommand(0, 1)
        waitFor("Connected")
        click("Settings")
        click("Connection Test")
        waitFor("Connection OK")

        click("Home")
        click("Tap to disconnect")
        waitUntil { intent = started(); intent != null }
        service.withIntent(intent).startCommand(0, 2)
        waitFor("Tap to connect")
        click("Settings")
        click("Connection Test")
        waitFor("Connection NOK")
    }

    @Test
    fun theServerMenuSendsTrialAndExpiredAccountsToPurchase() = with(screens) {
        launchSignedIn("ui-menu@gmail.com")
        refreshWithSavedServers()
        click("Tokyo node")
        waitFor("Restore")

        closePurchase()
        click("Settings")
        click("Sign Out")
        val toasts = ShadowToast.shownToastCount()
        signInWithGoogle("expired@mail.example", status = "Trial expired")
        // The refresh after sign-in ends first (at the resolver literal), so its message does not replace the banner's.
        waitUntil { ShadowToast.shownToastCount() > toasts && ShadowToast.getTextOfLatestToast() == "Runtime artifact sync failed." }
        // Connecting is refused with the reason in a banner, which the person closes.
        val blocked = "Service date has expired. Please renew and try again."
        click("Renew to connect")
        waitFor(blocked)
        compose.onNode(hasClickAction() and hasAnySibling(hasText(blocked))).performClick()
        waitUntil { compose.onAllNodes(hasText(blocked)).fetchSemanticsNodes().isEmpty() }
        refreshWithSavedServers()
        click("Tokyo node")
        waitFor("Restore")
    }

    @Test
    fun settingsAndLanguageAreApplied() = with(screens) {
        launchSignedIn("ui-settings@gmail.com")
        click("Settings")
        click("Log Level")
        click("Info")
        back()
        waitFor("Info")
        click("Language")
        click("简体中文")
        back()
        waitFor("设置")
        // Back to English, which the next test expects (the language is kept by the device).
        click("语言")
        click("English")
        waitFor("Settings")
    }

    @Test
    fun eachDebugScreenOpensThenTheAccountIsDeleted() = with(screens) {
        launchSignedIn("ui-delete@gmail.com")
        // Home measures the saved servers through the core, which the runtime logs.
        refreshWithSavedServers()
        back()
        waitUntil { ShadowLog.getLogsForTag("ZalviFenRuntime").isNotEmpty() }
        /** The log page's text once it shows a line with [tag]. */
        fun shownLog(tag: String): String {
            val log = hasText("/$tag: ", substring = true)
            waitUntil { compose.onAllNodes(log).fetchSemanticsNodes().isNotEmpty() }
            return compose.onNode(log).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        }
        click("Settings")
        for (screen in listOf("Bootstrap", "Manifest", "Mihomo Log", "App Log", "Config YAML")) {
            click(screen)
            waitFor("Refresh")
            if (screen == "Mihomo Log") shownLog("ZalviFenRuntime").lines().forEach { assertTrue(it, "/ZalviFenRuntime: " in it) }
            if (screen == "App Log") shownLog("Bootstrap").let { assertFalse(it, "ZalviFenRuntime" in it) }
            back()
        }
        click("Delete Account")
        click("Delete Account")
        waitFor("Sign in with Google")
    }
}
