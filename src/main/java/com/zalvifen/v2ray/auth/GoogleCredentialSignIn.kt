/*
 * Asks Credential Manager for a Sign in with Google credential and hands back either the Google ID
 * token or a localized error string through the caller's callbacks. A missing activity ends the
 * call early with a not-available message. The call suspends while the system sign-in UI is shown.
 * Each failure kind maps to its own UI text key, so callers only ever receive display-ready text.
 */
package com.zalvifen.v2ray.auth

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.zalvifen.v2ray.AppLanguage
import com.zalvifen.v2ray.UiTextKey
import com.zalvifen.v2ray.text

private const val GoogleSignInTag = "WahooGoogleSignIn"

// OAuth web client id used to request Google ID tokens
private const val GoogleWebClientId = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

internal suspend fun requestGoogleCredential(
    credentialManager: CredentialManager,
    activity: ComponentActivity?,
    language: AppLanguage,
    onToken: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // Both early guards report the same not-available text and return before any request is built.
    if (GoogleWebClientId.isBlank()) {
        onError(language.text(UiTextKey.GoogleSignInNotAvailable))
        return
    }
    if (activity == null) {
        onError(language.text(UiTextKey.GoogleSignInNotAvailable))
        return
    }
    val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(GoogleWebClientId)
        .build()
    val request = GetCredentialRequest.Builder()
        .addCredentialOption(signInWithGoogleOption)
        .setPreferImmediatelyAvailableCredentials(false)
        .build()
    try {
        val response = credentialManager.getCredential(activity, request)
        // The returned credential's data bundle is parsed as a Google ID token; if parsing throws,
        // the final catch handles it.
        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(response.credential.data)
        onToken(googleIdTokenCredential.idToken)
    } catch (error: GetCredentialCancellationException) {
        onError(language.text(UiTextKey.GoogleSignInCanceled))
    } catch (error: NoCredentialException) {
        onError(language.text(UiTextKey.GoogleSignInNoAccount))
    } catch (error: GetCredentialUnsupportedException) {
        onError(language.text(UiTextKey.GoogleSignInNotAvailable))
    } catch (error: GetCredentialProviderConfigurationException) {
        onError(language.text(UiTextKey.GoogleSignInNotAvailable))
    } catch (error: GetCredentialException) {
        Log.w(GoogleSignInTag, "Google credential sign-in failed", error)
        onError(language.text(UiTextKey.GoogleSignInFailed) + " " + error.type)
    } catch (error: Exception) {
        Log.w(GoogleSignInTag, "Unexpected Google credential sign-in error", error)
        onError(language.text(UiTextKey.GoogleSignInFailed))
    }
}
