package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.security.WahooSecurity
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SigningPublicKeysFunction(
    receiver: WahooSecurity,
) : () -> ByteArray,
    FunctionReferenceImpl(
        0,
        receiver,
        WahooSecurity::class.java,
        "signingPublicKeys",
        "signingPublicKeys()[B",
        0,
    ) {
    /**
     * Each call runs signingPublicKeys() again on the receiver captured at construction.
     */
    override fun invoke(): ByteArray = (boundReceiver as WahooSecurity).signingPublicKeys()
}
