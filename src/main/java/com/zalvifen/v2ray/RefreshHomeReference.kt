/*
 * Wraps a MainViewModel as a no-argument function whose invoke casts the bound receiver and calls
 * refreshHome.
 */
package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshHomeReference(model: Any) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "refreshHome", "refreshHome()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).refreshHome()
    }
}
