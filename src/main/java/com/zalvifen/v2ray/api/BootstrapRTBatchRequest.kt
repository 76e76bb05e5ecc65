/*
 * Serializable request body grouping events under one install id and send timestamp.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties serialize under snake_case JSON keys; appId defaults to "android".
 */
@Serializable
data class BootstrapRTBatchRequest(
    @SerialName("app_id")
    val appId: String = "android",
    @SerialName("install_id")
    val installId: String,
    @SerialName("sent_at")
    val sentAt: Long,
    val events: List<BootstrapRTEvent>
)
