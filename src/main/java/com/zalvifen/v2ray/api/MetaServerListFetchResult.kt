/*
 * A fetch yields either an updated server list response or NotModified.
 */
package com.zalvifen.v2ray.api

sealed interface MetaServerListFetchResult {
    data class Updated(val response: MetaServerListResponse) : MetaServerListFetchResult
    data object NotModified : MetaServerListFetchResult
}
