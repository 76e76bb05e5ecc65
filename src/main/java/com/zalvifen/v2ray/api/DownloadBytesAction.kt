/*
 * Performs one blocking GET of a URL and returns the whole response body as bytes, adding an
 * optional bearer token and any extra headers.
 */
package com.zalvifen.v2ray.api

import java.io.IOException

import okhttp3.Request

internal class DownloadBytesAction(
    private val client: WahooApiClient,
    private val url: String,
    private val accessToken: String?,
    private val headers: Map<String, String>
) {
    suspend operator fun invoke(): ByteArray {
        val request = Request.Builder()
            .url(url)
            .get()
            .apply {
                // A null or blank token sends no Authorization header at all.
                if (!accessToken.isNullOrBlank()) {
                    header("Authorization", client.bearer(accessToken))
                }
                // Extra headers are set after Authorization, so one with the same name replaces
                // it.
                headers.forEach { (name, value) ->
                    header(name, value)
                }
            }
            .build()
        client.httpClient.newCall(request).execute().use { response ->
            if (response.code == 401) {
                throw ApiError.Unauthorized
            }
            if (!response.isSuccessful) {
                throw IOException("Download failed with HTTP ${response.code}: $url")
            }
            return response.body!!.bytes()
        }
    }
}
