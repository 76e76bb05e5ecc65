/*
 * Declares native functions backed by the wahoo-security library, which the object's init block
 * loads on first access, before any call runs.
 */
package com.zalvifen.v2ray.security

object WahooSecurity {
    init {
        System.loadLibrary("wahoo-security")
    }

    external fun telemetryHmacSecret(): ByteArray?

    external fun signingPublicKeys(): ByteArray?

    external fun trustedSigningCertSha256(): Array<String>?

    external fun localIntegrityVerdict(signingCertSha256: String?): String?
}
