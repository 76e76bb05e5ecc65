package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.AuthTokens
import com.zalvifen.v2ray.api.DeviceMetadata
import com.zalvifen.v2ray.api.PasskeyOptionsResponse
import com.zalvifen.v2ray.api.PasskeySummary
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.session.TokenStore

/**
 * Sign-in and passkey-challenge calls go through authApiClient without an access token; calls that
 * need one go through apiClient inside withFreshSession. A null runtimeCache only means sign-out
 * has no cache to clear.
 */
class VpnRepository(
    private val apiClient: WahooApiClient,
    private val authApiClient: WahooApiClient,
    private val sessionStore: TokenStore,
    private val runtimeCache: RuntimeCache? = null,
) {
    suspend fun googleSignIn(
        idToken: String,
        device: DeviceMetadata,
    ) {
        // Surrounding whitespace is trimmed from the ID token before sending. If this call throws,
        // nothing is saved and no integrity report is sent.
        val tokens: AuthTokens = authApiClient.googleSignIn(idToken.trim(), device)
        saveFreshLogin(tokens)
        reportIntegrityAfterLogin(device.language)
    }

    suspend fun passkeyOptions(): PasskeyOptionsResponse = authApiClient.passkeyOptions()

    suspend fun passkeySignIn(
        sessionId: String,
        authenticationResponseJson: String,
        device: DeviceMetadata,
    ) {
        val tokens: AuthTokens = authApiClient.passkeySignIn(
            challengeSessionId = sessionId,
            authenticationResponseJson = authenticationResponseJson,
            deviceMetadata = device,
        )
        // Tokens are stored before the integrity report, matching googleSignIn.
        saveFreshLogin(tokens)
        reportIntegrityAfterLogin(device.language)
    }

    suspend fun passkeyRegistrationOptions(): PasskeyOptionsResponse = withFreshSession { accessToken ->
        apiClient.passkeyRegistrationOptions(accessToken)
    }

    suspend fun registerPasskey(
        sessionId: String,
        deviceName: String,
        registrationResponseJson: String,
    ) {
        withFreshSession { accessToken ->
            apiClient.passkeyRegistrationVerify(
                accessToken = accessToken,
                challengeSessionId = sessionId,
                label = deviceName,
                registrationResponseJson = registrationResponseJson,
            )
        }
    }

    suspend fun passkeys(): List<PasskeySummary> = withFreshSession { accessToken ->
        apiClient.passkeys(accessToken)
    }

    suspend fun deletePasskey(id: String) {
        withFreshSession { accessToken ->
            apiClient.deletePasskey(accessToken, id)
        }
    }

    suspend fun savePushToken(
        token: String,
        platform: String,
        locale: String,
    ) {
        withFreshSession { accessToken ->
            apiClient.savePushToken(accessToken, token, platform, locale)
        }
    }

    /**
     * Only local state is cleared here. The server is not called.
     */
    suspend fun signOut() {
        sessionStore.clear()
        runtimeCache?.clearAll()
    }
}
