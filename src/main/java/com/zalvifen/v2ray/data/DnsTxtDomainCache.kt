/*
 * Serializable list of domain strings; the default lets decoding succeed when the field is absent.
 */
package com.zalvifen.v2ray.data

import kotlinx.serialization.Serializable

@Serializable
internal data class DnsTxtDomainCache(
    val domains: List<String> = emptyList(),
)
