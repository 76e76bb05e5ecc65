/*
 * Immutable snapshot of update progress for the UI. updateAvailable and forceRequired read the
 * policy and stay false while policy is null.
 */
package com.zalvifen.v2ray.update

import com.zalvifen.v2ray.api.AppVersionPolicy

data class AppUpdateUiState(
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val installing: Boolean = false,
    val progress: Int = 0,
    val policy: AppVersionPolicy? = null,
    val readyToInstall: Boolean = false,
    val lastCheckedAt: Long = 0L,
    val error: String? = null
) {
    val updateAvailable: Boolean
        get() = policy?.updateAvailable == true

    val forceRequired: Boolean
        get() = policy?.forceRequired == true
}
