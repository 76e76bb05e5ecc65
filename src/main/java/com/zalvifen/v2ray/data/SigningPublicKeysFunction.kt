/*
 * Supplies WahooSecurity's signing public keys as a function, throwing IllegalStateException when
 * they are unavailable.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.security.WahooSecurity

internal class SigningPublicKeysFunction(
    private val receiver: WahooSecurity,
) : () -> ByteArray {
    override fun invoke(): ByteArray = receiver.signingPublicKeys()
        ?: error("Signing keyring is not available.")
}
