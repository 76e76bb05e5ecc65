/*
 * Adapts MainViewModel.requestCode to a no-argument callback tied to one view model instance.
 */
package com.zalvifen.v2ray

internal class RequestCodeRef(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() = receiver.requestCode()
}
