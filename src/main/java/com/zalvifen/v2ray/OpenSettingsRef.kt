/*
 * Forwards a SettingsRoute to MainViewModel.openSettings through a one-argument callback.
 */
package com.zalvifen.v2ray

internal class OpenSettingsRef(private val receiver: MainViewModel) : Function1<SettingsRoute, Unit> {
    override fun invoke(route: SettingsRoute) = receiver.openSettings(route)
}
