package com.zalvifen.v2ray

internal class ResetConfigRef(private val receiver: MainViewModel) : Function0<Unit> {
    /**
     * The block body lets resetConfig return any type without breaking this callback.
     */
    override fun invoke() {
        receiver.resetConfig()
    }
}
