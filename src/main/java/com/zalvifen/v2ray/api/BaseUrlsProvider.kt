/*
 * Returns the base URL list given at construction, unchanged, on every call.
 */
package com.zalvifen.v2ray.api

internal class BaseUrlsProvider(
    private val baseUrls: List<String>
) {
    suspend operator fun invoke(): List<String> = baseUrls
}
