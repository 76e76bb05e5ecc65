/*
 * Abstracts token persistence as an observable current value plus suspend calls that replace it or
 * remove it.
 */
package com.zalvifen.v2ray.session

import com.zalvifen.v2ray.api.AuthTokens
import kotlinx.coroutines.flow.Flow

interface TokenStore {
    val tokens: Flow<AuthTokens?>

    suspend fun save(tokens: AuthTokens)

    suspend fun clear()
}
