/*
 * Display model for one subscription, keeping the raw ProductDetails and the offer token that
 * launchPurchase needs.
 */
package com.zalvifen.v2ray.billing

import com.android.billingclient.api.ProductDetails

data class SubscriptionProduct(
    val productDetails: ProductDetails,
    val productId: String,
    val title: String,
    val description: String,
    val price: String,
    val billingPeriod: String,
    val offerToken: String?,
)
