/*
 * Submits the email and its received code, with device details and an optional referee code, to
 * the verify endpoint.
 */
package com.zalvifen.v2ray.api

import com.zalvifen.v2ray.api.WahooApiClient.WahooApiService

internal class VerifyAction(
    private val email: String,
    private val code: String,
    private val device: DeviceMetadata,
    private val refereeCode: String?,
) {
    /**
     * The code goes in the verifyCode field, and a null referee code is passed through as is.
     */
    suspend operator fun invoke(api: WahooApiService): AuthVerifyResponse =
        api.verify(
            VerifyRequest(
                email = email,
                deviceUUID = device.deviceUUID,
                verifyCode = code,
                language = device.language,
                os = device.os,
                deviceName = device.deviceName,
                refereeCode = refereeCode
            )
        )
}
