/*
 * Suspending store holding one server-list response, with read, write and clear; read may return
 * null.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.MetaServerListResponse

interface ServerListCache {
    suspend fun read(): MetaServerListResponse?
    suspend fun write(response: MetaServerListResponse)
    suspend fun clear()
}
