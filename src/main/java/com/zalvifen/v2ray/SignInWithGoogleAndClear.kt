/*
 * Signs in with a Google ID token after building device metadata, marking a fresh login in UI
 * state and preparing the repository.
 */
package com.zalvifen.v2ray

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.signInWithGoogleAndClear(idToken: String) {
    val languageTag = currentLanguageTag()
    val metadata = deviceIdentity.metadata(languageTag)
    _uiState.update(MainUiState::freshLoginInProgress)
    repository.prepareFreshLogin()
    repository.googleSignIn(idToken, metadata)
}
