package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same as RefreshHomeReference: it casts the model and calls refreshHome.
 */
internal class RefreshHomeReference2(model: Any) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "refreshHome", "refreshHome()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).refreshHome()
    }
}
