/*
 * Completes passkey sign-in, sending the session ID, authenticator response and device details for
 * verification.
 */
package com.zalvifen.v2ray.api

import com.zalvifen.v2ray.api.WahooApiClient.WahooApiService

internal class PasskeySignInAction(
    private val sessionId: String,
    private val authenticationResponseJson: String,
    private val device: DeviceMetadata,
    private val client: WahooApiClient,
) {
    /**
     * The stored response string is parsed as JSON before the call, so it is sent nested rather
     * than quoted, and malformed input throws with no request made.
     */
    suspend operator fun invoke(api: WahooApiService): AuthVerifyResponse =
        api.passkeyVerify(
            PasskeyVerifyRequest(
                sessionId = sessionId,
                deviceUUID = device.deviceUUID,
                response = client.json.parseToJsonElement(authenticationResponseJson),
                language = device.language,
                os = device.os,
                deviceName = device.deviceName
            )
        )
}
