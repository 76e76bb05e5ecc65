package com.zalvifen.v2ray

/**
 * This expression body compiles only while refreshDebugDiagnostics returns Unit.
 */
internal class RefreshDebugDiagnosticsRef(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() = receiver.refreshDebugDiagnostics()
}
