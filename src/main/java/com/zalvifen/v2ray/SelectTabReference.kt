package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The model is typed Any. Invoke casts it and forwards the AppTab.
 */
internal class SelectTabReference(model: Any) : FunctionReferenceImpl(1, model, MainViewModel::class.java, "selectTab", "selectTab(Lcom/zalvifen/v2ray/AppTab;)V", 0), (AppTab) -> Any? {
    override fun invoke(tab: AppTab) {
        (receiver as MainViewModel).selectTab(tab)
    }
}
