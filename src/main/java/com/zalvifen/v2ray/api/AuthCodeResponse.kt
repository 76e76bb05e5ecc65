package com.zalvifen.v2ray.api

import kotlinx.serialization.Serializable

/** The result code of an e-mail sign or code request. */
@Serializable
data class AuthCodeResponse(val code: Int)
