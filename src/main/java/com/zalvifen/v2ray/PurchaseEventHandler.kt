/*
 * Suspend block run in a coroutine scope that first reports every purchase event with its message
 * to the view model, then, only for Received events, asks it to confirm the purchase using that
 * event's receipt.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.billing.InAppPurchaseEvent

import kotlinx.coroutines.CoroutineScope

internal class PurchaseEventHandler(
    private val viewModel: MainViewModel,
    private val event: InAppPurchaseEvent,
    private val message: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.reportPurchaseEvent(event, message)
        if (event is InAppPurchaseEvent.Received) {
            viewModel.confirmAndroidPurchase(event.receipt)
        }
    }
}
