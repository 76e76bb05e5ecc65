/*
 * Holds the owned subscription's product id, its purchase token and whether its payment is still
 * pending.
 */
package com.zalvifen.v2ray.billing

data class ActiveSubscription(
    val productId: String,
    val purchaseToken: String,
    val pending: Boolean,
)
