package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as SelectNodeReference, and the Int is forwarded unchanged.
 */
internal class SelectNodeReference2(model: Any) : FunctionReferenceImpl(1, model, MainViewModel::class.java, "selectNode", "selectNode(I)V", 0), (Int) -> Any? {
    override fun invoke(p1: Int) {
        (receiver as MainViewModel).selectNode(p1)
    }
}
