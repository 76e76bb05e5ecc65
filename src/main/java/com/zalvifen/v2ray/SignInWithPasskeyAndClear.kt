package com.zalvifen.v2ray

import kotlinx.coroutines.flow.update

private suspend fun MainViewModel.signInWithPasskeyAndClear(sessionId: String, authenticationResponseJson: String) {
    val languageTag = currentLanguageTag()
    val metadata = deviceIdentity.metadata(languageTag)
    _uiState.update(::freshLoginInProgress)
    repository.prepareFreshLogin()
    repository.passkeySignIn(sessionId, authenticationResponseJson, metadata)
    // Account state is cleared for the new login only after passkeySignIn returns without
    // throwing.
    _uiState.update(::clearedAccountStateForNewLogin)
}
