package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * openPurchase when a server other than auto-select, picked in the slide menu, needs a purchase.
 */
internal class AvailableNodeOpenPurchaseReference(model: Any) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "openPurchase", "openPurchase()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).openPurchase()
    }
}
