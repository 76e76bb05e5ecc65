/*
 * Rejects app update manifest URLs that don't name one exact resource. The Production policy
 * requires https on a fixed host, no query or fragment, and a raw path of exactly
 * /channel/key.json. A failed check throws IllegalStateException, and unparsable input throws
 * URISyntaxException.
 */
package com.zalvifen.v2ray.data

import java.net.URI
import java.net.URISyntaxException

internal fun interface AppUpdateManifestUrlPolicy {
    @Throws(URISyntaxException::class)
    fun validate(url: String, channel: String, key: String)

    object Production : AppUpdateManifestUrlPolicy {
        @Throws(URISyntaxException::class)
        override fun validate(url: String, channel: String, key: String) {
            val parsed = URI(url)
            check(parsed.scheme.equals("https", ignoreCase = true) && parsed.host == "updates.example") {
                "Invalid app update manifest host."
            }
            check(parsed.rawQuery.isNullOrBlank() && parsed.rawFragment.isNullOrBlank()) {
                "Invalid app update manifest URL."
            }
            check(parsed.rawPath == "/$channel/$key.json") {
                "Invalid app update manifest path."
            }
        }
    }
}
