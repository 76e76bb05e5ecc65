// Stand-in for the Play Store's billing service behind the real billing library (com.android.billingclient 7.1.1).
// The library's own client (BillingClientImpl) cannot be instrumented by Robolectric, so a shadow of its
// BillingClient.Builder (that class alone is instrumented, see robolectric.properties) builds this client instead,
// with the listener and context the app gave the builder. It lists the app's two subscriptions, reports the purchases
// made through it (none at first), and ends every purchase flow unpaid (USER_CANCELED), as a user who leaves the
// payment sheet does. Only a test can make the next flow end paid (nextFlowPaid), or stand for a device without the
// Play Store (storeAbsent). The obfuscated getters read below are those of billing 7.1.1.
package stubs.android

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** Shadow of BillingClient.Builder: build() gives the Play Store stand-in's client. */
@Implements(className = "com.android.billingclient.api.BillingClient\$Builder", isInAndroidSdk = false)
class ShadowBillingClientBuilder {
    @RealObject
    private lateinit var builder: Any

    // The builder's fields are obfuscated; they are found by type.
    private inline fun <reified T> field(): T? =
        builder.javaClass.declaredFields.first { it.type == T::class.java }.apply { isAccessible = true }.get(builder) as T?

    @Implementation
    protected fun build(): BillingClient = PlayStoreBillingClient(field<PurchasesUpdatedListener>())
}

/** The billing client the app gets, answering for the Play Store. Members the app never calls throw. */
class PlayStoreBillingClient(private val listener: PurchasesUpdatedListener?) : BillingClient() {
    private var ready = false

    override fun startConnection(stateListener: BillingClientStateListener) {
        ready = !storeAbsent
        stateListener.onBillingSetupFinished(result(if (ready) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE))
    }

    override fun isReady(): Boolean = ready

    override fun endConnection() {
        ready = false
    }

    /** The catalogue's products among those asked for (Product.zza() is the id, zzb() the type). */
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val asked = params.zza().map { (it as QueryProductDetailsParams.Product).let { p -> p.zza() to p.zzb() } }
        val details = CATALOGUE.filter { (id, _) -> asked.contains(id to "subs") }.map { (id, plan) -> productDetails(id, plan) }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), details)
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned.toList())
    }

    /**
     * Opens the (absent) payment sheet: the flow starts, and its outcome reaches the purchase listener on the main
     * looper, unpaid unless a test set [nextFlowPaid].
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val paid = nextFlowPaid.also { nextFlowPaid = false }
        val product = (params.zzh().first() as BillingFlowParams.ProductDetailsParams).zza()
        val purchase = if (paid) purchase(activity.packageName, product.productId, params.zzc().orEmpty()) else null
        purchase?.let {
            owned += it
            stubs.backend.BackendStub.recordPlayPurchase(it.purchaseToken, product.productId)
        }
        Handler(Looper.getMainLooper()).post {
            if (purchase == null) {
                listener?.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The user left the payment sheet."), null)
            } else {
                listener?.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
            }
        }
        return result(BillingResponseCode.OK)
    }

    private fun unused(): Nothing = throw UnsupportedOperationException("Not called by the app.")

    override fun getConnectionState(): Int = if (ready) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    override fun isFeatureSupported(feature: String): BillingResult = unused()
    override fun showAlternativeBillingOnlyInformationDialog(activity: Activity, listener: com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener): BillingResult = unused()
    override fun showExternalOfferInformationDialog(activity: Activity, listener: com.android.billingclient.api.ExternalOfferInformationDialogListener): BillingResult = unused()
    override fun showInAppMessages(activity: Activity, params: com.android.billingclient.api.InAppMessageParams, listener: com.android.billingclient.api.InAppMessageResponseListener): BillingResult = unused()
    override fun acknowledgePurchase(params: com.android.billingclient.api.AcknowledgePurchaseParams, listener: com.android.billingclient.api.AcknowledgePurchaseResponseListener) = unused()
    override fun consumeAsync(params: com.android.billingclient.api.ConsumeParams, listener: com.android.billingclient.api.ConsumeResponseListener) = unused()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(listener: com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener) = unused()
    override fun createExternalOfferReportingDetailsAsync(listener: com.android.billingclient.api.ExternalOfferReportingDetailsListener) = unused()
    override fun getBillingConfigAsync(params: com.android.billingclient.api.GetBillingConfigParams, listener: com.android.billingclient.api.BillingConfigResponseListener) = unused()
    override fun isAlternativeBillingOnlyAvailableAsync(listener: com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener) = unused()
    override fun isExternalOfferAvailableAsync(listener: com.android.billingclient.api.ExternalOfferAvailabilityListener) = unused()
    override fun queryPurchaseHistoryAsync(params: com.android.billingclient.api.QueryPurchaseHistoryParams, listener: com.android.billingclient.api.PurchaseHistoryResponseListener) = unused()
    override fun queryPurchaseHistoryAsync(type: String, listener: com.android.billingclient.api.PurchaseHistoryResponseListener) = unused()
    override fun queryPurchasesAsync(type: String, listener: PurchasesResponseListener) = unused()
    override fun querySkuDetailsAsync(params: com.android.billingclient.api.SkuDetailsParams, listener: com.android.billingclient.api.SkuDetailsResponseListener) = unused()

    companion object {
        // The store's catalogue: product id to its one base plan (period, price, micros).
        private val CATALOGUE = mapOf(
            "com.zalvifen.month" to Triple("P1M", "US$4.99", 4_990_000L),
            "com.zalvifen.year" to Triple("P1Y", "US$39.99", 39_990_000L),
        )
        private val random = SecureRandom()
        private val owned = ArrayList<Purchase>()

        /**
         * TEST-ONLY switch: when set, the next purchase flow ends paid (a PURCHASED purchase for the flow's product
         * and account id) instead of unpaid; it clears itself after that flow. Only test code may set it.
         */
        @JvmStatic
        var nextFlowPaid = false

        /** TEST-ONLY switch: a device without the Play Store, where the billing set-up answers BILLING_UNAVAILABLE. */
        @JvmStatic
        var storeAbsent = false

        /** Forgets the purchases and switches of the last test (called by StubEnvironment before each test). */
        @JvmStatic
        fun reset() {
            nextFlowPaid = false
            storeAbsent = false
            owned.clear()
        }

        private fun result(code: Int, message: String = ""): BillingResult =
            BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

        private fun token(bytes: Int): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

        private fun productDetails(id: String, plan: Triple<String, String, Long>): ProductDetails {
            val (period, price, micros) = plan
            val phase = JSONObject().put("billingPeriod", period).put("formattedPrice", price)
                .put("priceAmountMicros", micros).put("priceCurrencyCode", "USD").put("recurrenceMode", 1)
            val offer = JSONObject().put("basePlanId", period.lowercase()).put("offerIdToken", token(24))
                .put("pricingPhases", JSONArray().put(phase)).put("offerTags", JSONArray())
            val json = JSONObject().put("productId", id).put("type", "subs").put("title", "ZalviFen ($id)")
                .put("name", "ZalviFen").put("description", "ZalviFen subscription")
                .put("subscriptionOfferDetails", JSONArray().put(offer))
            // The library builds ProductDetails only from the store's JSON; its constructor is package-private.
            return ProductDetails::class.java.getDeclaredConstructor(String::class.java)
                .apply { isAccessible = true }.newInstance(json.toString())
        }

        private fun purchase(packageName: String, productId: String, accountId: String): Purchase {
            val json = JSONObject().put("orderId", "GPA.${token(12)}").put("packageName", packageName)
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token(48)).put("obfuscatedAccountId", accountId).put("quantity", 1)
                .put("autoRenewing", true).put("acknowledged", false)
            // No Play signing key stands behind this store, so the purchase carries no signature.
            return Purchase(json.toString(), "")
        }
    }
}
