package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same openPurchase binding as the other OpenPurchaseReference classes.
 */
internal class OpenPurchaseReference3(model: Any) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "openPurchase", "openPurchase()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).openPurchase()
    }
}
