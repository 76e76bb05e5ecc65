package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * refreshHome for the User tab's refresh row.
 */
internal class UserRefreshHomeReference(model: Any) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "refreshHome", "refreshHome()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).refreshHome()
    }
}
