/*
 * Forwards the entered email string to MainViewModel.updateEmail through a one-argument callback.
 */
package com.zalvifen.v2ray

internal class UpdateEmailRef(private val receiver: MainViewModel) : Function1<String, Unit> {
    override fun invoke(email: String) = receiver.updateEmail(email)
}
