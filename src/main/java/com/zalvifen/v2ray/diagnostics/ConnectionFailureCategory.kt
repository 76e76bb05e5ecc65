/*
 * Kinds of connection failure that the diagnostics helpers sort errors into.
 */
package com.zalvifen.v2ray.diagnostics

enum class ConnectionFailureCategory {
    NONE,
    BOOTSTRAP,
    AUTH_BACKEND,
    MANIFEST_CONFIG,
    DNS,
    NODE_HANDSHAKE,
    RULE_ROUTING,
}
