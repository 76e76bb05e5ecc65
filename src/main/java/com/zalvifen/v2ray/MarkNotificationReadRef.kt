/*
 * Forwards a notification id string unchanged to MainViewModel.markNotificationRead through a
 * one-argument callback.
 */
package com.zalvifen.v2ray

internal class MarkNotificationReadRef(private val receiver: MainViewModel) : Function1<String, Unit> {
    override fun invoke(notificationId: String) {
        receiver.markNotificationRead(notificationId)
    }
}
