/*
 * Adapts MainViewModel.downloadAppUpdate to a no-argument callback tied to one view model
 * instance.
 */
package com.zalvifen.v2ray

internal class DownloadAppUpdateRef(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() = receiver.downloadAppUpdate()
}
