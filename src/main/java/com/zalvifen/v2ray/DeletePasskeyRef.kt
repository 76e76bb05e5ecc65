package com.zalvifen.v2ray

internal class DeletePasskeyRef(private val receiver: MainViewModel) : Function1<String, Unit> {
    /**
     * The id is passed unchecked; the block body drops any return value.
     */
    override fun invoke(passkeyId: String) {
        receiver.deletePasskey(passkeyId)
    }
}
