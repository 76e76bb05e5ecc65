/*
 * Wraps a MainViewModel as a no-argument function whose invoke casts the bound receiver and calls
 * installAppUpdate.
 */
package com.zalvifen.v2ray

import kotlin.jvm.internal.FunctionReferenceImpl

private class InstallAppUpdateReference(model: Any) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "installAppUpdate", "installAppUpdate()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).installAppUpdate()
    }
}
