package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/**
 * Shared request/response shapes for the passkey API. The WebAuthn options and
 * credential payloads are kept as opaque JsonElement values rather than mirrored
 * as Kotlin fields.
 */

@Serializable class PasskeyOptionsRequest
