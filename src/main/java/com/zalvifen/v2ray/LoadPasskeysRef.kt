package com.zalvifen.v2ray

// The returned Job is dropped; callers only need a Unit callback.
internal class LoadPasskeysRef(private val receiver: MainViewModel) : Function0<Unit> {
    /**
     * The block body keeps this callback Unit-typed whatever loadPasskeys returns.
     */
    override fun invoke() {
        receiver.loadPasskeys()
    }
}
