/*
 * Hands a settings transform to MainViewModel.updateSettings; this callback passes it on without
 * applying it.
 */
package com.zalvifen.v2ray

internal class UpdateSettingsRef(private val receiver: MainViewModel) : Function1<Function1<AppSettings, AppSettings>, Unit> {
    override fun invoke(transform: Function1<AppSettings, AppSettings>) = receiver.updateSettings(transform)
}
