/*
 * Mirrors sign-in token changes into the view model's UI state. Each emission first resets account
 * fields through clearedAccountState, then marks the user signed in or out.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.api.AuthTokens
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AccountTokensCollector(private val viewModel: MainViewModel) : FlowCollector<AuthTokens?> {
    override suspend fun emit(tokens: AuthTokens?) {
        if (tokens == null) {
            viewModel._uiState.update { it.clearedAccountState().copy(signedIn = false) }
        } else {
            viewModel._uiState.update {
                it.clearedAccountState().copy(signedIn = true, loading = true, message = null)
            }
            // Runs only for non-null tokens, after the state already shows loading with no
            // message.
            viewModel.hydrateFromCacheThenRefresh()
        }
    }
}
