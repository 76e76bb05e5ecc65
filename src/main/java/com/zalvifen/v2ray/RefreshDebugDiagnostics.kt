/*
 * Sets the diagnostics loading flag, builds a snapshot from the current state's debug manifest
 * text, then stores the snapshot and clears the flag.
 */
package com.zalvifen.v2ray

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loadDebugDiagnostics() {
    _uiState.update { it.copy(debugDiagnosticsLoading = true) }
    val snapshot = debugDiagnosticsStore.snapshot(debugManifestText(uiState.value))
    _uiState.update { it.copy(debugDiagnostics = snapshot, debugDiagnosticsLoading = false) }
}
