/*
 * A serializable email and language pair; neither field has a default, so decoding requires both.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

@Serializable
data class SignRequest(val email: String, val language: String)
