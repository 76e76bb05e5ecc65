/*
 * Signs a user in on the stub backend, buys the monthly subscription through InAppPurchaseManager,
 * and checks that the resulting receipt belongs to that user and is accepted by the backend. The
 * manager reports each outcome through its callback into events. purchaseMonthly starts the flow
 * and then idles the main looper, so the callback has run before events is read.
 */
package com.zalvifen.v2ray.billing

import android.app.Activity
import android.os.Looper
import com.zalvifen.v2ray.api.DeviceMetadata
import com.zalvifen.v2ray.api.WahooApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.android.PlayStoreBillingClient
import stubs.backend.BackendStub

/** Play subscriptions through the billing library and the Play Store stand-in. */
@RunWith(RobolectricTestRunner::class)
class InAppPurchaseManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<InAppPurchaseEvent>()
    /**
     * Every event the manager emits lands in events, and the test expects exactly one.
     */
    private val manager = InAppPurchaseManager(activity) { events += it }

    // Starts the monthly purchase flow for the account and lets its outcome arrive.
    private fun purchaseMonthly(userUuid: String) {
        val product = runBlocking { manager.monthlySubscription() }
        // A null return from launchPurchase is taken to mean the flow started without an error.
        assertNull(manager.launchPurchase(activity, product, userUuid))
        // The purchase outcome is delivered on the main looper. Without idling it, events would
        // still be empty and single() would throw.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPaidFlowEmitsAReceiptTheBackendAccepts(): Unit = runBlocking {
        val client = WahooApiClient("https://v3.app-host.example")
        val email = "buyer@mail.example"
        client.sendCode(email, "en")
        val tokens = client.verify(email, BackendStub.lastCode(email)!!, DeviceMetadata("device-buyer", "android", "Pixel", "en"))
        val user = client.user(tokens.accessToken)

        // The next purchase flow ends as paid.
        PlayStoreBillingClient.nextFlowPaid = true
        purchaseMonthly(user.uuid)
        val receipt = (events.single() as InAppPurchaseEvent.Received).receipt
        assertEquals("com.zalvifen.month" to user.uuid, receipt.productId to receipt.obfuscatedAccountId)
        assertTrue(client.submitAndroidPurchase(tokens.accessToken, receipt).processed)
        // Once the purchase has gone through, the manager reads the monthly product back as the
        // active subscription.
        assertEquals("com.zalvifen.month", manager.activeSubscription()?.productId)
    }
}
