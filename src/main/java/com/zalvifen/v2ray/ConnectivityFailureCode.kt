/*
 * Reasons a connectivity probe failed; NONE marks a probe without failure.
 */
package com.zalvifen.v2ray

enum class ConnectivityFailureCode {
    NONE,
    TUN_NOT_VALIDATED,
    DNS_FAILED,
    TIMEOUT,
    HTTP_STATUS,
    NETWORK_FAILED
}
