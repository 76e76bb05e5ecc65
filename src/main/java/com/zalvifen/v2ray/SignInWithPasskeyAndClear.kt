/*
 * Signs in with a passkey response for the given session; the language tag and device metadata are
 * read before UI state is marked as a fresh login and the repository is prepared.
 */
package com.zalvifen.v2ray

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.signInWithPasskeyAndClear(sessionId: String, authenticationResponseJson: String) {
    val languageTag = currentLanguageTag()
    val metadata = deviceIdentity.metadata(languageTag)
    _uiState.update(MainUiState::freshLoginInProgress)
    repository.prepareFreshLogin()
    repository.passkeySignIn(sessionId, authenticationResponseJson, metadata)
}
