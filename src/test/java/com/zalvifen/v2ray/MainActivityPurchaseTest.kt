/*
 * Drives MainActivity's purchase, update and inbox screens through ScreenDriver. Each test signs
 * in, clicks by visible text and waits on toasts, started intents, WorkManager state or the
 * BackendStub request log. A link is checked by draining the application's started activities
 * until an ACTION_VIEW intent turns up. Backend calls are counted from requests.log, so a test can
 * wait for a request made after a given point. BackendStub and PlayStoreBillingClient flags are
 * set before launch, and the store-update test puts the published update kind back to "apk" in a
 * finally block.
 */
package com.zalvifen.v2ray

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalvifen.v2ray.update.AppUpdateDownloadWorker
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.android.PlayStoreBillingClient
import stubs.backend.BackendStub

/**
 * Purchases, the update and the notification inbox as a person uses them on MainActivity's screens, against the
 * billing, backend and WorkManager stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityPurchaseTest {
    /**
     * The rule launches no activity of its own; launchSignedIn starts it after a test has set its
     * BackendStub or billing flags.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val screens = ScreenDriver(compose)
    /**
     * Used for shadow lookups of started activities and for WorkManager and its test driver.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Waits until the given text has been shown in any toast since the test began.
     */
    private fun ScreenDriver.awaitToast(text: String) = waitUntil { ShadowToast.showedToast(text) }

    /** The next activity started to view a link (a browser's or the store's). */
    private fun ScreenDriver.awaitViewIntent(): Intent {
        // Holds the found intent outside the wait lambda, which can only return whether to stop.
        var view: Intent? = null
        waitUntil {
            // generateSequence drains the started-activity queue until it yields null, so intents
            // that are not ACTION_VIEW are consumed and dropped and a later call will not see
            // them.
            view = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            view != null
        }
        // Never null here, because the wait only ends once an intent was found.
        return view!!
    }

    /** How many times the backend stand-in has answered [request] ("METHOD URL -> STATUS"). */
    private fun answered(request: String) =
        File(System.getProperty("stubs.backend.dir", "target/stubs"), "requests.log").readLines().count { it == request }

    @Test
    fun playProductsPurchaseEndsUnpaidAndRestoreFindsNothing() = with(screens) {
        launchSignedIn("ui-play@gmail.com")
        // The account status label opens the purchase screen.
        click("Trial active")
        // Both Play plans and their prices must be listed before purchasing.
        listOf("Yearly Service", "Monthly", "US$4.99", "Yearly", "US$39.99").forEach(::waitFor)
        // The store's payment sheet is left: the flow ends unpaid.
        click("Purchase")
        // The billing flow ends without payment, so the screen reports a cancel and grants
        // nothing.
        awaitToast("Purchase canceled.")
        click("Restore")
        // Restore queries the store and finds no owned purchase for this account.
        awaitToast("No active Google Play purchase found.")
        closePurchase()
        // Closing the purchase screen returns to a home screen that still shows the trial status.
        waitFor("Trial active")
    }

    @Test
    fun withoutPlayRmbPlansOpenAnAlphaPayCheckoutWhoseReturnRefreshesTheAccount() = with(screens) {
        // Set before launch so billing reports no store and the purchase screen falls back to the
        // RMB plans.
        PlayStoreBillingClient.storeAbsent = true
        launchSignedIn("ui-rmb@gmail.com")
        click("Trial active")
        waitFor("Google Play purchase is not available right now.")
        // The pay button reads ¥270 before any plan is picked.
        listOf("1 month", "3 months", "12 months", "Pay ¥270").forEach(::waitFor)
        click("3 months")
        click("WeChat Pay")
        // After 3 months and WeChat Pay are picked, the button shows that plan's price, ¥81.
        click("Pay ¥81")
        // The checkout page is opened as a VIEW intent, and its URL is the intent's data.
        val url = awaitViewIntent().dataString!!
        assertTrue(url, url.startsWith("https://v3.app-host.example/pay/"))
        // The page served at that URL records the plan sku, amount and payment type the app sent.
        assertTrue(URL(url).readText().contains("rmb.quarter: 81.0 RMB by WECHAT"))

        // AlphaPay sends the user back to the app's wahooez://payment-status link: the account is fetched again.
        fun userFetches() = answered("GET https://v3.app-host.example/app/user -> 200")
        // Counted first, so that only a fetch made after the return can satisfy the wait.
        val before = userFetches()
        // The order id is the checkout URL's last path segment.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("wahooez://payment-status?orderId=${url.substringAfterLast('/')}"))
        // Delivered as a new intent to the running activity, as when the link reopens it.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, back) }
        waitUntil { userFetches() > before }
    }

    @Test
    fun updateCheckedFromSettingsDownloadsAndIsReadyToInstall() = with(screens) {
        launchSignedIn("ui-update@gmail.com")
        click("Settings")
        click("Check for updates")
        // The test driver meets the download's network constraint.
        val workManager = WorkManager.getInstance(app)
        // The download work is found by its tag, which is the worker's class name.
        val tag = AppUpdateDownloadWorker::class.java.name
        // Wait until the update check has enqueued the work before releasing its constraints.
        waitUntil { workManager.getWorkInfosByTag(tag).get().isNotEmpty() }
        // Every tagged work item is released; the download stays blocked without this.
        workManager.getWorkInfosByTag(tag).get().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        waitFor("Wahoo VPN 26.3.0 has downloaded in the background. Update now?")
        // Cancel only dismisses the prompt; the downloaded update stays.
        click("Cancel")
        waitFor("Install update")
        // After dismissal the Settings row offers Install update, and no "Update ready" text is
        // left.
        assertEquals(0, compose.onAllNodes(hasText("Update ready")).fetchSemanticsNodes().size)
    }

    @Test
    fun aStoreUpdateOpensTheStoreAndOnceDismissedDoesNotComeBack() = with(screens) {
        // The backend now answers the update check with an update to take from the store.
        BackendStub.publishUpdate("play_store")
        try {
            launchSignedIn("ui-store-update@gmail.com")
            click("Settings")
            click("Check for updates")
            waitFor("Wahoo VPN 26.3.0 is available on Google Play. Go to the store to update.")
            // The dialog's button (the Settings page has a row of that name too).
            compose.onNode(hasText("Open Store") and hasAnyAncestor(isDialog())).performClick()
            // The store link names the app's own package.
            assertEquals("market://details?id=com.zalvifen.v2ray", awaitViewIntent().dataString)
            click("Later")
            // Later dismisses the dialog, and no "Update available" row remains.
            waitUntil { compose.onAllNodes(hasText("Update available")).fetchSemanticsNodes().isEmpty() }

            // Checked again, the same version is not offered again.
            val manifest = "GET https://updates.example/stable/android-sideload-arm64.json -> 200"
            // Manifest fetches counted before the second check, so the wait below needs a new one.
            val fetched = answered(manifest)
            click("Check for updates")
            // Also waits for the "…" progress text to clear, so the result of the new check has
            // been applied.
            waitUntil { answered(manifest) > fetched && compose.onAllNodes(hasText("…")).fetchSemanticsNodes().isEmpty() }
            // The dismissed version is not offered again.
            assertEquals(0, compose.onAllNodes(hasText("Update available")).fetchSemanticsNodes().size)
        } finally {
            BackendStub.publishUpdate("apk")
        }
    }

    @Test
    fun aTappedPushIsInTheInboxUntilCleared() = with(screens) {
        // The intent carries the extras of a tapped push message, and the app is launched with it.
        val push = Intent().putExtra("gcm.message_id", "m-1").putExtra("title", "Maintenance tonight")
            .putExtra("body", "Servers restart at 02:00.")
        launchSignedIn("ui-push@gmail.com", push)
        click("Settings")
        click("Notifications")
        waitFor("Maintenance tonight")
        waitFor("Servers restart at 02:00.")
        // Clearing empties the inbox, which then shows its empty text.
        click("Clear all")
        waitFor("No notifications")
    }
}
