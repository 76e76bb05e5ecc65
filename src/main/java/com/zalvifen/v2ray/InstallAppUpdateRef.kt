/*
 * Adapts MainViewModel.installAppUpdate to a no-argument callback tied to one view model instance.
 */
package com.zalvifen.v2ray

internal class InstallAppUpdateRef(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() = receiver.installAppUpdate()
}
