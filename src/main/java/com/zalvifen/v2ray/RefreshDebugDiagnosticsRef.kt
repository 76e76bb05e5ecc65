/*
 * Adapts MainViewModel.refreshDebugDiagnostics to a no-argument callback tied to one view model.
 */
package com.zalvifen.v2ray

internal class RefreshDebugDiagnosticsRef(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() = receiver.refreshDebugDiagnostics()
}
