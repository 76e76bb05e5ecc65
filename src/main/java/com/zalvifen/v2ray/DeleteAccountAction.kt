/*
 * Deletes the account through the repository and then clears account state. If the deletion
 * throws, the UI state is left unchanged.
 */
package com.zalvifen.v2ray

import kotlinx.coroutines.flow.update

internal class DeleteAccountAction(private val viewModel: MainViewModel) {
    suspend fun execute() {
        viewModel.repository.deleteAccount()
        viewModel._uiState.update { it.clearedAccountState() }
    }
}
