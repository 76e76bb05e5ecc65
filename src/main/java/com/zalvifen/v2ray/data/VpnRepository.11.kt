package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.ApiError
import com.zalvifen.v2ray.api.AuthTokens
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.session.TokenStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cached read and write helpers for probe, latency, URL test and node
 * selection data, and the session handling that retries authenticated
 * requests after refreshing tokens.
 */
class VpnRepository internal constructor(
    private val apiClient: WahooApiClient,
    private val sessionStore: TokenStore,
    private val runtimeCache: RuntimeCache?,
    private val tokens: Flow<AuthTokens?>,
    private val refreshMutex: Mutex = Mutex(),
) {

    /**
     * Without a cache, reads give an empty list or null and writes are dropped.
     */
    suspend fun tcpProbeList(): TcpProbeList = runtimeCache?.readTcpProbeList() ?: TcpProbeList()

    suspend fun readServerUrlTest(selector: String): ServerUrlTestSummary? = runtimeCache?.readServerUrlTest(selector)

    suspend fun writeServerUrlTest(summary: ServerUrlTestSummary) {
        runtimeCache?.writeServerUrlTest(summary)
    }

    suspend fun readTcpLatency(selector: String): ServerLatencySummary? = runtimeCache?.readTcpLatency(selector)

    suspend fun writeTcpLatency(summary: ServerLatencySummary) {
        runtimeCache?.writeTcpLatency(summary)
    }

    suspend fun readSelectedNodeId(): Int? = runtimeCache?.readSelectedNodeId()

    suspend fun writeSelectedNodeId(nodeId: Int?) {
        runtimeCache?.writeSelectedNodeId(nodeId)
    }

    private suspend fun <T> withFreshSession(request: suspend (accessToken: String) -> T): T {
        // Throws IllegalStateException before any request when no tokens are stored.
        val session = tokens.first() ?: error("No active session")
        return try {
            request(session.accessToken)
        } catch (unauthorized: ApiError.Unauthorized) {
            val fresh = refreshSession(expired = session)
            // Only one retry is made: an Unauthorized from this second call reaches the caller
            // unchanged.
            request(fresh.accessToken)
        }
    }

    private suspend fun refreshSession(expired: AuthTokens): AuthTokens {
        // Serialises refreshes so concurrent Unauthorized failures share a single refresh call.
        refreshMutex.withLock {
            // Another caller may already have replaced the expired session.
            val current = tokens.first()
            if (current != null && !current.sameSession(expired)) {
                return current
            }
            try {
                val fresh = apiClient.refresh(expired.refreshToken)
                sessionStore.save(fresh)
                return fresh
            } catch (unauthorized: ApiError.Unauthorized) {
                // The refresh may fail because tokens were replaced meanwhile by a path outside
                // this mutex, so newer tokens win over clearing.
                val latest = tokens.first()
                if (latest != null && !latest.sameSession(expired)) {
                    return latest
                }
                // Clearing happens only while the stored session is missing or still the expired
                // one.
                sessionStore.clear()
                throw unauthorized
            }
        }
    }
}
