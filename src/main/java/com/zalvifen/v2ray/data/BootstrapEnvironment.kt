/*
 * Validates bootstrap environment names and accepts only "dev" or "prod" after trimming and
 * lowercasing, so " PROD " equals "prod". Any other value throws IllegalStateException through
 * check.
 */
package com.zalvifen.v2ray.data

import java.util.Locale

object BootstrapEnvironment {
    private const val PROD = "prod"
    private const val DEV = "dev"

    val current: String = requireValid("prod")

    fun requireValid(value: String): String {
        val normalized = value.trim().lowercase(Locale.ROOT)
        check(normalized == DEV || normalized == PROD) { "Invalid bootstrap environment." }
        return normalized
    }

    fun requireMatches(actual: String, expected: String, label: String) {
        check(requireValid(actual) == requireValid(expected)) { "$label environment mismatch." }
    }
}
