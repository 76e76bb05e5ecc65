package com.zalvifen.v2ray.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.zalvifen.v2ray.api.AndroidPurchaseReceipt

private const val WAHOO_MONTHLY_SUBSCRIPTION = "com.zalvifen.month"
private const val WAHOO_YEARLY_SUBSCRIPTION = "com.zalvifen.year"
internal val WAHOO_SUBSCRIPTION_PRODUCTS = listOf(WAHOO_MONTHLY_SUBSCRIPTION, WAHOO_YEARLY_SUBSCRIPTION)

/**
 * A missing orderId becomes empty, and only the first product ID is kept, empty if there is none.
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

internal fun ProductDetails.toSubscriptionProduct(): SubscriptionProduct {
    // Only the first offer and its first pricing phase are read; without a phase, price is "-" and
    // period "monthly".
    val offerDetails = subscriptionOfferDetails?.firstOrNull()
    val pricingPhase = offerDetails?.pricingPhases?.pricingPhaseList?.firstOrNull()
    // Title is cut at the first " (", so "Plan (X)" becomes "Plan".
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
 * ISO 8601 periods; unlisted codes such as "P1W" are returned unchanged.
 */
private fun String.toBillingPeriodLabel(): String =
    when (this) {
        "P1M" -> "monthly"
        "P3M" -> "every 3 months"
        "P6M" -> "every 6 months"
        "P1Y" -> "yearly"
        else -> this
    }
