/*
 * Forwards a passkey id string to MainViewModel.deletePasskey through a one-argument callback.
 */
package com.zalvifen.v2ray

internal class DeletePasskeyRef(private val receiver: MainViewModel) : Function1<String, Unit> {
    override fun invoke(passkeyId: String) {
        receiver.deletePasskey(passkeyId)
    }
}
