/*
 * Binds MainViewModel.deleteAccount to a plain no-argument callback for callers needing a function
 * value.
 */
package com.zalvifen.v2ray

internal class DeleteAccountRef(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.deleteAccount()
    }
}
