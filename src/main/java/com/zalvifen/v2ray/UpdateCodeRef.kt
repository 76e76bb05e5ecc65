/*
 * Forwards the entered code string to MainViewModel.updateCode through a one-argument callback.
 */
package com.zalvifen.v2ray

internal class UpdateCodeRef(private val receiver: MainViewModel) : Function1<String, Unit> {
    override fun invoke(code: String) = receiver.updateCode(code)
}
