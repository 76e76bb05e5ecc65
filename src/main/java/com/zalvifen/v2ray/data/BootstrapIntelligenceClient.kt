/*
 * Defines how bootstrap events are reported and how a recommendation is fetched, where null means
 * there is none. Noop ignores every event and always returns null.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.BootstrapRTEvent
import com.zalvifen.v2ray.api.BootstrapRTRecommendation
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

interface BootstrapIntelligenceClient {
    suspend fun report(event: BootstrapRTEvent)

    /**
     * This declares checked exceptions for Java callers only; Kotlin does not enforce it.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    suspend fun recommendation(): BootstrapRTRecommendation?

    object Noop : BootstrapIntelligenceClient {
        override suspend fun report(event: BootstrapRTEvent) = Unit
        override suspend fun recommendation(): BootstrapRTRecommendation? = null
    }
}
