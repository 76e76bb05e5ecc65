/*
 * States of a connectivity test, from in progress to outcome or cancellation.
 */
package com.zalvifen.v2ray

enum class ConnectivityTestStatus {
    Testing,
    Success,
    Failed,
    Cancelled
}
