package com.zalvifen.v2ray

internal class VerifyRef(private val receiver: MainViewModel) : Function0<Unit> {
    /**
     * The block body discards any value verify returns.
     */
    override fun invoke() {
        receiver.verify()
    }
}
