/*
 * Calls the send-code endpoint with the email and language, returning the code response.
 */
package com.zalvifen.v2ray.api

import com.zalvifen.v2ray.api.WahooApiClient.WahooApiService

internal class SendCodeAction(
    private val email: String,
    private val language: String,
) {
    suspend operator fun invoke(api: WahooApiService): AuthCodeResponse =
        api.sendCode(SignRequest(email = email, language = language))
}
