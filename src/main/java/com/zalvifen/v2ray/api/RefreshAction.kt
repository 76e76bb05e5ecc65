/*
 * Exchanges the stored refresh token for a new set of auth tokens.
 */
package com.zalvifen.v2ray.api

import com.zalvifen.v2ray.api.WahooApiClient.WahooApiService

internal class RefreshAction(private val refreshToken: String) {
    suspend operator fun invoke(api: WahooApiService): AuthTokens =
        api.refresh(RefreshRequest(refreshToken))
}
