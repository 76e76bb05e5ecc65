/*
 * Forwards a message string to MainViewModel.showLoginMessage through a one-argument callback.
 */
package com.zalvifen.v2ray

internal class ShowLoginMessageRef(private val receiver: MainViewModel) : Function1<String, Unit> {
    override fun invoke(message: String) = receiver.showLoginMessage(message)
}
