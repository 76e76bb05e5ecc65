package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * openPurchase when a country picked in the Home tab's recommended strip needs a purchase.
 */
internal class HomeSelectNodeOpenPurchaseReference(model: Any) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "openPurchase", "openPurchase()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).openPurchase()
    }
}
