/*
 * These are the outcomes InAppPurchaseManager reports to its callback: a purchase receipt, a
 * pending payment, a user cancel, or a failure message.
 */
package com.zalvifen.v2ray.billing

import com.zalvifen.v2ray.api.AndroidPurchaseReceipt

sealed interface InAppPurchaseEvent {
    data class Received(val receipt: AndroidPurchaseReceipt) : InAppPurchaseEvent
    data object Pending : InAppPurchaseEvent
    data object Canceled : InAppPurchaseEvent
    data class Failed(val message: String) : InAppPurchaseEvent
}
