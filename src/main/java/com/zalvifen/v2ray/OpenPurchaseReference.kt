/*
 * Wraps a MainViewModel as a no-argument function whose invoke casts the bound receiver and calls
 * openPurchase.
 */
package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenPurchaseReference(model: Any) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "openPurchase", "openPurchase()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).openPurchase()
    }
}
