/*
 * A fetch outcome: Updated carries a fresh response, while NotModified carries nothing.
 */
package com.zalvifen.v2ray.api

sealed interface RuntimeResourceFetchResult<out T> {
    data class Updated<T>(
        val response: T,
    ) : RuntimeResourceFetchResult<T>

    data object NotModified : RuntimeResourceFetchResult<Nothing>
}
