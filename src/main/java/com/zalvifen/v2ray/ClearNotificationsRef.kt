package com.zalvifen.v2ray

internal class ClearNotificationsRef(private val receiver: MainViewModel) : Function0<Unit> {
    /**
     * The block body drops whatever clearNotifications returns, keeping this a Unit callback.
     */
    override fun invoke() {
        receiver.clearNotifications()
    }
}
