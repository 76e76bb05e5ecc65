/*
 * Wraps a MainViewModel as a no-argument function that calls refreshServers; invoke returns Unit,
 * so the Job it produces is dropped.
 */
package com.zalvifen.v2ray

import kotlin.jvm.internal.AdaptedFunctionReference

private class RefreshServersReference(model: Any) : AdaptedFunctionReference(0, model, MainViewModel::class.java, "refreshServers", "refreshServers()Lkotlinx/coroutines/Job;", 8), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).refreshServers()
    }
}
