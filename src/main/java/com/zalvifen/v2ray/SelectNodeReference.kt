package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes the Int to selectNode. The model must be a MainViewModel.
 */
internal class SelectNodeReference(model: Any) : FunctionReferenceImpl(1, model, MainViewModel::class.java, "selectNode", "selectNode(I)V", 0), (Int) -> Any? {
    override fun invoke(nodeId: Int) {
        (receiver as MainViewModel).selectNode(nodeId)
    }
}
