package com.zalvifen.v2ray

// The returned Job is dropped; callers only need a Unit callback.
internal class LoadPasskeysRef(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.loadPasskeys()
    }
}
