package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Behaves the same as OpenPurchaseReference and calls openPurchase on the model.
 */
internal class OpenPurchaseReference2(model: Any) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "openPurchase", "openPurchase()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).openPurchase()
    }
}
