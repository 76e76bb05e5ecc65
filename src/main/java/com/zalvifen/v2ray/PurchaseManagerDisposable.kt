/*
 * Compose effect result that closes the held purchase manager when the effect leaves composition
 * or restarts.
 */
package com.zalvifen.v2ray

import androidx.compose.runtime.DisposableEffectResult

import com.zalvifen.v2ray.billing.InAppPurchaseManager

class PurchaseManagerDisposable(private val purchaseManager: InAppPurchaseManager) : DisposableEffectResult {
    override fun dispose() = purchaseManager.close()
}
