/*
 * Wraps MainViewModel.clearNotifications as a no-argument callback bound to one view model.
 */
package com.zalvifen.v2ray

internal class ClearNotificationsRef(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.clearNotifications()
    }
}
