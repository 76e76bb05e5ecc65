package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * selectNode for a country picked in the Home tab's recommended strip.
 */
internal class HomeSelectNodeReference(model: Any) : FunctionReferenceImpl(1, model, MainViewModel::class.java, "selectNode", "selectNode(I)V", 0), (Int) -> Any? {
    override fun invoke(nodeId: Int) {
        (receiver as MainViewModel).selectNode(nodeId)
    }
}
