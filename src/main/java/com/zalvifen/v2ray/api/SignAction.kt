/*
 * Calls the sign endpoint with the same email-and-language request body the send-code action uses.
 */
package com.zalvifen.v2ray.api

import com.zalvifen.v2ray.api.WahooApiClient.WahooApiService

internal class SignAction(
    private val email: String,
    private val language: String,
) {
    suspend operator fun invoke(api: WahooApiService): AuthCodeResponse =
        api.sign(SignRequest(email = email, language = language))
}
