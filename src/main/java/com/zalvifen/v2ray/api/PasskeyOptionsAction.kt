/*
 * Requests passkey sign-in options using a default-constructed request body.
 */
package com.zalvifen.v2ray.api

import com.zalvifen.v2ray.api.WahooApiClient.WahooApiService

internal class PasskeyOptionsAction {
    suspend operator fun invoke(api: WahooApiService): PasskeyOptionsResponse =
        api.passkeyOptions(PasskeyOptionsRequest())
}
