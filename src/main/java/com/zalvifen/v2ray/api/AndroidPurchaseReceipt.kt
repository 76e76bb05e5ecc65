package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/** A Google Play purchase as the backend receives it for verification and acknowledgement. */
@Serializable
data class AndroidPurchaseReceipt(
    val orderId: String,
    val packageName: String,
    val productId: String,
    val purchaseTimeMillis: Long,
    val purchaseState: Int,
    val purchaseToken: String,
    val obfuscatedAccountId: String? = null,
    val quantity: Int,
    val isAutoRenewing: Boolean,
    val isAcknowledged: Boolean,
    val originalJson: String,
    val signature: String,
    val obfuscatedProfileId: String? = null,
)
