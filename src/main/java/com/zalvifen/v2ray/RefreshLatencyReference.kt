/*
 * Wraps a MainViewModel as a one-argument function whose invoke passes its selector string
 * unchanged to refreshLatency.
 */
package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshLatencyReference(model: Any) : FunctionReferenceImpl(1, model, MainViewModel::class.java, "refreshLatency", "refreshLatency(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(selector: String) {
        (receiver as MainViewModel).refreshLatency(selector)
    }
}
