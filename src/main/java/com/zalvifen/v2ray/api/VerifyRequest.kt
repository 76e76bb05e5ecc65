/*
 * Holds the fields of a verification request as a kotlinx-serializable data class.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/**
 * Only refereeCode has a default (null), so only it may be omitted when decoding.
 */
@Serializable
data class VerifyRequest(
    val email: String,
    val deviceUUID: String,
    val verifyCode: String,
    val language: String,
    val os: String,
    val deviceName: String,
    val refereeCode: String? = null
)
