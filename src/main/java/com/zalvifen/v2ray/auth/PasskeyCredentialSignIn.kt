/*
 * Runs passkey registration and sign-in through the Android Credential Manager and turns each
 * outcome into exactly one of three caller callbacks, or into none. Both flows need a non-null
 * activity first. They then fetch server options through the suspending getOptions and convert
 * them to request JSON, unwrapping a "publicKey" object when there is one. The resulting response
 * JSON is handed back together with the options' session id. A dismissed sheet or a cancelled
 * options fetch produces no callback, missing support or provider configuration goes to
 * onUnsupported, and other failures are logged and reported through onError with a fixed message.
 */
package com.zalvifen.v2ray.auth

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.zalvifen.v2ray.api.PasskeyOptionsResponse
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal suspend fun createPasskeyCredential(
    credentialManager: CredentialManager,
    activity: ComponentActivity?,
    getOptions: suspend () -> PasskeyOptionsResponse,
    onResponse: (sessionId: String, responseJson: String) -> Unit,
    onUnsupported: () -> Unit,
    onError: (String) -> Unit,
) {
    // A null activity is reported as unsupported before getOptions is ever called, so no options
    // are fetched.
    if (activity == null) {
        onUnsupported()
        return
    }

    // If fetching options throws, the failure is reported as a failed registration; a cancelled
    // caller is told nothing.
    runCatching { getOptions() }.fold(
        onSuccess = { options ->
            val request = CreatePublicKeyCredentialRequest(options.credentialManagerRequestJson())
            try {
                // This suspends until the user finishes or dismisses the system sheet, and only
                // the public-key response subtype carries registrationResponseJson.
                val credential = credentialManager.createCredential(activity, request)
                when (credential) {
                    is CreatePublicKeyCredentialResponse ->
                        onResponse(options.sessionId, credential.registrationResponseJson)
                    else -> onError("Passkey registration failed.")
                }
            } catch (_: CreateCredentialCancellationException) {
                // User dismissed the passkey sheet - no error screen.
            } catch (_: CreateCredentialUnsupportedException) {
                // Unsupported and provider-configuration failures both go to onUnsupported rather
                // than onError.
                onUnsupported()
            } catch (_: CreateCredentialProviderConfigurationException) {
                onUnsupported()
            } catch (e: CreateCredentialException) {
                // Only CreateCredentialException subtypes not matched above reach this branch,
                // because Kotlin tries catch clauses in order.
                Log.w("WahooPasskeyCreate", "Passkey registration failed", e)
                onError("Passkey registration failed.")
            } catch (e: Exception) {
                // Any other exception thrown inside the try, including one thrown by onResponse
                // itself, is turned into the same registration error.
                Log.w("WahooPasskeyCreate", "Unexpected passkey registration error", e)
                onError("Passkey registration failed.")
            }
        },
        onFailure = { if (it !is CancellationException) onError("Passkey registration failed.") },
    )
}

internal suspend fun requestPasskeyCredential(
    credentialManager: CredentialManager,
    activity: ComponentActivity?,
    getOptions: suspend () -> PasskeyOptionsResponse,
    onResponse: (sessionId: String, responseJson: String) -> Unit,
    onUnsupported: () -> Unit,
    onError: (String) -> Unit,
) {
    if (activity == null) {
        onUnsupported()
        return
    }

    // runCatching guards only getOptions, because the credential calls run later inside onSuccess
    // and are handled by their own try.
    runCatching { getOptions() }.fold(
        onSuccess = { options ->
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(
                    GetPublicKeyCredentialOption(options.credentialManagerRequestJson()),
                )
                .build()

            try {
                // getCredential wraps the single chosen credential in its response, and only a
                // PublicKeyCredential provides authenticationResponseJson.
                val response = credentialManager.getCredential(activity, request)
                val credential = response.credential
                when (credential) {
                    is PublicKeyCredential ->
                        onResponse(options.sessionId, credential.authenticationResponseJson)
                    else -> onError("Passkey sign-in failed.")
                }
            } catch (_: GetCredentialCancellationException) {
                // User dismissed the passkey sheet - no error screen.
            } catch (_: NoCredentialException) {
                // Here passkeys are supported but none matches the request, so this is reported as
                // an error instead of as unsupported.
                onError("No passkey was found on this device.")
            } catch (_: GetCredentialUnsupportedException) {
                onUnsupported()
            } catch (_: GetCredentialProviderConfigurationException) {
                onUnsupported()
            } catch (e: GetCredentialException) {
                Log.w("WahooPasskeySignIn", "Passkey sign-in failed", e)
                onError("Passkey sign-in failed.")
            } catch (e: Exception) {
                Log.w("WahooPasskeySignIn", "Unexpected passkey sign-in error", e)
                onError("Passkey sign-in failed.")
            }
        },
        onFailure = { if (it !is CancellationException) onError("Passkey sign-in failed.") },
    )
}

/**
 * For example, options {"publicKey":{"challenge":"c"}} produce {"challenge":"c"}, while options
 * without a "publicKey" key are serialized unchanged.
 */
internal fun PasskeyOptionsResponse.credentialManagerRequestJson(): String =
    publicKeyOrSelf(options).toString()

/**
 * Non-object elements and objects without a "publicKey" key are returned as given, and when the
 * key is present its value must itself be a JSON object.
 */
private fun publicKeyOrSelf(element: JsonElement): JsonElement =
    (element as? JsonObject)?.get("publicKey")?.jsonObject ?: element
