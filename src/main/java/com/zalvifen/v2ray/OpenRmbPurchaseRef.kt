/*
 * Adapts MainViewModel.openRmbPurchase to a no-argument callback tied to one view model instance.
 */
package com.zalvifen.v2ray

internal class OpenRmbPurchaseRef(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() = receiver.openRmbPurchase()
}
