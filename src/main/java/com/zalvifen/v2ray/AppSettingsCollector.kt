/*
 * Applies each emitted settings value: the app language is set on the context before the settings
 * are stored in UI state.
 */
package com.zalvifen.v2ray

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AppSettingsCollector(private val viewModel: MainViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        viewModel.appContext.applyAppLanguage(value.appLanguage)
        viewModel._uiState.update { it.copy(appSettings = value) }
    }
}
