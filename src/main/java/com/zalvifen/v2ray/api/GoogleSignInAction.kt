/*
 * Sends a Google ID token with device details and an optional referee code to the Google sign-in
 * endpoint, returning the verification response.
 */
package com.zalvifen.v2ray.api

import com.zalvifen.v2ray.api.WahooApiClient.WahooApiService

internal class GoogleSignInAction(
    private val idToken: String,
    private val device: DeviceMetadata,
    private val refereeCode: String?,
) {
    /**
     * The service is passed in on each call rather than stored.
     */
    suspend operator fun invoke(api: WahooApiService): AuthVerifyResponse =
        api.googleSignIn(
            GoogleAuthRequest(
                idToken = idToken,
                deviceUUID = device.deviceUUID,
                language = device.language,
                os = device.os,
                deviceName = device.deviceName,
                refereeCode = refereeCode
            )
        )
}
