/*
 * Helpers for the VPN probe: a check that a network is a VPN with internet access the system has
 * validated, host extraction from a probe URL, and a mapping from probe failure codes to
 * diagnostic categories.
 */
package com.zalvifen.v2ray

import android.net.NetworkCapabilities
import com.zalvifen.v2ray.diagnostics.ConnectionFailureCategory
import java.net.MalformedURLException
import java.net.URL

internal fun NetworkCapabilities.isValidatedVpn(): Boolean =
    hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
        hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

internal fun hostForProbe(url: String): String {
    return try {
        URL(url).host.orEmpty()
    } catch (_: MalformedURLException) {
        // Fallback for text the URL parser rejects, such as a bare host with a port:
        // "example.com:443/x" loses the path and then the port, leaving "example.com".
        url.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore("/")
            .substringBefore(":")
    }
}

fun ConnectivityFailureCode.failureCategory(): ConnectionFailureCategory =
    when (this) {
        ConnectivityFailureCode.NONE -> ConnectionFailureCategory.NONE
        ConnectivityFailureCode.TUN_NOT_VALIDATED -> ConnectionFailureCategory.NODE_HANDSHAKE
        ConnectivityFailureCode.DNS_FAILED -> ConnectionFailureCategory.DNS
        // Timeout, HTTP status and general network failures all map to the routing category.
        ConnectivityFailureCode.TIMEOUT,
        ConnectivityFailureCode.HTTP_STATUS,
        ConnectivityFailureCode.NETWORK_FAILED -> ConnectionFailureCategory.RULE_ROUTING
    }
