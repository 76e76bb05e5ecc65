package com.zalvifen.v2ray.data

/**
 * Separate prefixes keep URL-test and TCP-latency entries for the same selector from colliding.
 */
private const val KEY_SERVER_URL_TEST_PREFIX = "server_url_test:"
private const val KEY_SERVER_TCP_LATENCY_PREFIX = "server_tcp_latency:"

internal fun serverUrlTestKey(selector: String): String {
    // " US " and "us" yield the same key, "server_url_test:us".
    return KEY_SERVER_URL_TEST_PREFIX + selector.normalizedUrlTestSelector()
}

internal fun serverTcpLatencyKey(selector: String): String {
    return KEY_SERVER_TCP_LATENCY_PREFIX + selector.normalizedLatencySelector()
}

internal fun String.normalizedUrlTestSelector(): String {
    return trim().lowercase()
}

internal fun String.normalizedLatencySelector(): String {
    return trim().lowercase()
}
