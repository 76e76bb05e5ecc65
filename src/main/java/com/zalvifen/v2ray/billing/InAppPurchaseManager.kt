/*
 * Wraps Google Play Billing for the two subscriptions: it connects on demand, loads and orders
 * product details, starts the purchase flow and reads back owned subscriptions. Each suspend query
 * first calls ensureConnected, which opens the one shared BillingClient under a mutex. Purchase
 * outcomes reach the caller through onPurchaseEvent, which handlePurchases feeds from both the
 * client listener and restorePurchases. Call close when done.
 */
package com.zalvifen.v2ray.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.zalvifen.v2ray.api.AndroidPurchaseReceipt
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val WAHOO_MONTHLY_SUBSCRIPTION = "com.zalvifen.month"
private const val WAHOO_YEARLY_SUBSCRIPTION = "com.zalvifen.year"
/**
 * This order sets the display order in subscriptionProducts and the ids activeSubscription
 * accepts.
 */
internal val WAHOO_SUBSCRIPTION_PRODUCTS = listOf(WAHOO_MONTHLY_SUBSCRIPTION, WAHOO_YEARLY_SUBSCRIPTION)

/**
 * A missing order id becomes an empty string, and only the first product id is kept.
 */
internal fun Purchase.toAndroidPurchaseReceipt(): AndroidPurchaseReceipt =
    AndroidPurchaseReceipt(
        orderId = orderId.orEmpty(),
        packageName = packageName,
        productId = products.firstOrNull().orEmpty(),
        purchaseTimeMillis = purchaseTime,
        purchaseState = purchaseState,
        purchaseToken = purchaseToken,
        obfuscatedAccountId = accountIdentifiers?.obfuscatedAccountId,
        quantity = quantity,
        isAutoRenewing = isAutoRenewing,
        isAcknowledged = isAcknowledged,
        originalJson = originalJson,
        signature = signature,
        obfuscatedProfileId = accountIdentifiers?.obfuscatedProfileId,
    )

/**
 * Only the first offer and its first pricing phase are used. A title such as "Premium (My App)"
 * becomes "Premium". Without an offer, the price falls back to "-", the period falls back to
 * "monthly" and offerToken stays null, which makes launchPurchase refuse the product.
 */
internal fun ProductDetails.toSubscriptionProduct(): SubscriptionProduct {
    val offerDetails = subscriptionOfferDetails?.firstOrNull()
    val pricingPhase = offerDetails?.pricingPhases?.pricingPhaseList?.firstOrNull()
    return SubscriptionProduct(
        productDetails = this,
        productId = productId,
        title = title.substringBefore(" ("),
        description = description,
        price = pricingPhase?.formattedPrice ?: "-",
        billingPeriod = pricingPhase?.billingPeriod?.toBillingPeriodLabel() ?: "monthly",
        offerToken = offerDetails?.offerToken,
    )
}

/**
 * An unlisted code such as "P1W" is returned unchanged.
 */
private fun String.toBillingPeriodLabel(): String =
    when (this) {
        "P1M" -> "monthly"
        "P3M" -> "every 3 months"
        "P6M" -> "every 6 months"
        "P1Y" -> "yearly"
        else -> this
    }

class InAppPurchaseManager(
    context: Context,
    private val onPurchaseEvent: (InAppPurchaseEvent) -> Unit
) {
    private val appContext = context.applicationContext
    private val connectMutex = Mutex()
    /**
     * The listener gets the results of flows started by launchPurchase. A null purchase list is
     * treated as empty, so a cancel or an error still produces its event.
     */
    private val billingClient = BillingClient
        .newBuilder(appContext)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .setListener { result, purchases ->
            handlePurchases(result, purchases.orEmpty())
        }
        .build()

    /**
     * Throws IllegalStateException on a non-OK response or when Play returns no products, so
     * callers handle an exception rather than an empty list.
     */
    suspend fun subscriptionProducts(): List<SubscriptionProduct> {
        ensureConnected()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                WAHOO_SUBSCRIPTION_PRODUCTS.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
            )
            .build()
        val result = billingClient.queryProductDetails(params)
        check(result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            result.billingResult.debugMessage.ifBlank { "Could not load Google Play product." }
        }
        return result.productDetailsList.orEmpty()
            .map { it.toSubscriptionProduct() }
            // Keep the order of WAHOO_SUBSCRIPTION_PRODUCTS; unknown products go last.
            .sortedBy { product ->
                WAHOO_SUBSCRIPTION_PRODUCTS.indexOf(product.productId).takeIf { it >= 0 }
                    ?: Int.MAX_VALUE
            }
            .also { products ->
                check(products.isNotEmpty()) { "Subscription is not available from Google Play." }
            }
    }

    /**
     * Reloads the whole list on each call and throws when the monthly id is absent.
     */
    suspend fun monthlySubscription(): SubscriptionProduct =
        subscriptionProducts().firstOrNull { it.productId == "com.zalvifen.month" }
            ?: error("Subscription is not available from Google Play.")

    /**
     * Replays owned subscriptions as events, or emits one Canceled or Failed event for a non-OK
     * response. The count includes purchases whose state emits nothing.
     */
    suspend fun restorePurchases(): Int {
        ensureConnected()
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val result = billingClient.queryPurchasesAsync(params)
        handlePurchases(result.billingResult, result.purchasesList)
        return result.purchasesList.size
    }

    /**
     * Unlike restorePurchases, this emits no events. It returns null on a non-OK response or when
     * no purchase holds a known id in the purchased or pending state.
     */
    suspend fun activeSubscription(): ActiveSubscription? {
        ensureConnected()
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val result = billingClient.queryPurchasesAsync(params)
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) return null
        return result.purchasesList
            .firstOrNull { purchase ->
                purchase.products.any(WAHOO_SUBSCRIPTION_PRODUCTS::contains) &&
                    (
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED ||
                            purchase.purchaseState == Purchase.PurchaseState.PENDING
                    )
            }
            ?.let {
                // The product id is the first known id in the purchase, not necessarily its first
                // product.
                ActiveSubscription(
                    it.products.firstOrNull(WAHOO_SUBSCRIPTION_PRODUCTS::contains).orEmpty(),
                    it.purchaseToken,
                    it.purchaseState == Purchase.PurchaseState.PENDING
                )
            }
    }

    /**
     * Returns null when Play starts the flow and an error message otherwise. The purchase outcome
     * itself arrives later through the client listener. userUuid is attached as the flow's account
     * identifier.
     */
    fun launchPurchase(
        activity: Activity,
        product: SubscriptionProduct,
        userUuid: String
    ): String? {
        val offerToken = product.offerToken ?: return "Subscription offer is not available."
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.productDetails)
            .setOfferToken(offerToken)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .setObfuscatedAccountId(userUuid)
            .build()
        val result = billingClient.launchBillingFlow(activity, flowParams)
        return if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            null
        } else {
            result.debugMessage.ifBlank { "Could not start Google Play purchase." }
        }
    }

    /**
     * A later query reconnects through ensureConnected.
     */
    fun close() {
        if (billingClient.isReady) billingClient.endConnection()
    }

    /**
     * Readiness is checked again inside the mutex, so concurrent callers share one
     * startConnection. Only onBillingSetupFinished resumes the coroutine, and a disconnect simply
     * leaves isReady false for the next call. Throws on a non-OK setup code.
     */
    private suspend fun ensureConnected() {
        if (billingClient.isReady) return
        connectMutex.withLock {
            if (billingClient.isReady) return
            val result = suspendCancellableCoroutine<BillingResult> { continuation ->
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        continuation.resume(result)
                    }

                    override fun onBillingServiceDisconnected() = Unit
                })
            }
            check(result.responseCode == BillingClient.BillingResponseCode.OK) {
                result.debugMessage.ifBlank { "Google Play Billing is not available." }
            }
        }
    }

    /**
     * An OK result emits one event per purchased or pending purchase, and other states emit
     * nothing. A user cancel emits Canceled, and any other code emits Failed with Play's message
     * or a fallback.
     */
    private fun handlePurchases(result: BillingResult, purchases: List<Purchase>) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases.forEach { purchase ->
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> onPurchaseEvent(
                            InAppPurchaseEvent.Received(purchase.toAndroidPurchaseReceipt())
                        )
                        Purchase.PurchaseState.PENDING -> onPurchaseEvent(InAppPurchaseEvent.Pending)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                onPurchaseEvent(InAppPurchaseEvent.Canceled)
            }
            else -> onPurchaseEvent(
                InAppPurchaseEvent.Failed(result.debugMessage.ifBlank { "Google Play purchase failed." })
            )
        }
    }
}
