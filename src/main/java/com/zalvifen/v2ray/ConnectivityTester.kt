/*
 * Checks whether traffic can pass through an active VPN by keeping a live set of validated VPN
 * networks and resolving the probe URL's host through one of them. The constructor registers a
 * callback that keeps the set current. The probe waits on the IO dispatcher for the set to fill,
 * then runs a DNS lookup bound to that network. Each outcome becomes a ConnectivityProbeResult
 * with a failure code and category, and test reduces it to a boolean.
 */
package com.zalvifen.v2ray

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.zalvifen.v2ray.diagnostics.ConnectionFailureCategory
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConnectivityTester(context: Context) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * The callback thread writes this set and IO threads read it, so it is a concurrent set. If
     * registration fails it stays empty, and every probe ends as TUN_NOT_VALIDATED.
     */
    private val validatedVpnNetworks = ConcurrentHashMap.newKeySet<Network>()
    private val vpnNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            // A network that loses validation or internet access is removed, so only currently
            // validated VPNs are candidates.
            if (networkCapabilities.isValidatedVpn()) {
                validatedVpnNetworks += network
            } else {
                validatedVpnNetworks -= network
            }
        }

        override fun onLost(network: Network) {
            validatedVpnNetworks -= network
        }
    }

    init {
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // A missing system service or a registration error is only logged, and construction still
        // succeeds.
        runCatching { connectivityManager?.registerNetworkCallback(request, vpnNetworkCallback) }
            .onFailure { Log.w(TAG, "VPN connectivity callback registration failed", it) }
    }

    /**
     * The target id is fixed to "manual", and every result field except health is discarded.
     */
    suspend fun test(url: String, timeoutMs: Long): Boolean {
        return probe(url, targetId = "manual", timeoutMs = timeoutMs).isHealthy
    }

    suspend fun probe(url: String, targetId: String, timeoutMs: Long): ConnectivityProbeResult =
        withContext(Dispatchers.IO) {
            val started = System.currentTimeMillis()
            // Poll for a validated VPN network; resolving through it exercises the tunnel's DNS path.
            val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(1_000L)
            while (System.currentTimeMillis() < deadline) {
                val vpnNetwork = validatedVpnNetworks.firstOrNull()
                if (vpnNetwork != null) {
                    return@withContext dnsProbe(vpnNetwork, url, targetId, started)
                }
                // Blocks the IO thread in 250 ms steps. The deadline is at least one second away,
                // so the set is checked at least once.
                Thread.sleep(250)
            }
            Log.w(TAG, "VPN connectivity test failed: no validated VPN network for $url")
            // No validated VPN appeared before the deadline, so the latency reported is the whole
            // wait.
            ConnectivityProbeResult(
                isHealthy = false,
                tunReady = false,
                networkReachable = false,
                latencyMs = System.currentTimeMillis() - started,
                targetId = targetId,
                failureCode = ConnectivityFailureCode.TUN_NOT_VALIDATED,
                failureCategory = ConnectionFailureCategory.NODE_HANDSHAKE
            )
        }

    private fun dnsProbe(
        vpnNetwork: Network,
        url: String,
        targetId: String,
        started: Long
    ): ConnectivityProbeResult {
        val host = hostForProbe(url)
        if (host.isBlank()) {
            return probeFailure(targetId, started, ConnectivityFailureCode.DNS_FAILED)
        }

        return runCatching {
            // Resolution goes through the VPN network's DNS rather than the default network's.
            val addresses = vpnNetwork.getAllByName(host)
            if (addresses.isEmpty()) {
                probeFailure(targetId, started, ConnectivityFailureCode.DNS_FAILED)
            } else {
                ConnectivityProbeResult(
                    isHealthy = true,
                    tunReady = true,
                    networkReachable = true,
                    latencyMs = System.currentTimeMillis() - started,
                    targetId = targetId,
                    failureCode = ConnectivityFailureCode.NONE
                )
            }
        }.getOrElse { error ->
            if (error is UnknownHostException) {
                probeFailure(targetId, started, ConnectivityFailureCode.DNS_FAILED)
            } else {
                // Any error other than an unknown host is reported as a general network failure.
                probeFailure(targetId, started, ConnectivityFailureCode.NETWORK_FAILED)
            }
        }
    }

    private fun probeFailure(
        targetId: String,
        started: Long,
        code: ConnectivityFailureCode
    ) = ConnectivityProbeResult(
        isHealthy = false,
        tunReady = false,
        networkReachable = code != ConnectivityFailureCode.DNS_FAILED,
        latencyMs = System.currentTimeMillis() - started,
        targetId = targetId,
        failureCode = code,
        failureCategory = code.failureCategory()
    )

    private companion object {
        const val TAG = "WahooConnectivityTest"
    }
}
