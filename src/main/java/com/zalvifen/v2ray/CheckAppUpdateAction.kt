/*
 * Asks the server for an app version policy and records the result in the view model's update UI
 * state. The checking flag is raised before the request and cleared in both the success and
 * failure branches. lastCheckedAt is stamped on either outcome. A policy that offers an apk update
 * starts the download immediately.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.update.AppUpdateSecurity
import com.zalvifen.v2ray.update.AppUpdateUiState
import kotlinx.coroutines.flow.update

/**
 * respectCadence makes the network call depend on the repository's refresh check. silent hides the
 * up-to-date and failure messages but never the update-available one.
 */
internal class CheckAppUpdateAction(
    private val respectCadence: Boolean,
    private val viewModel: MainViewModel,
    private val silent: Boolean
) {
    suspend fun execute() {
        // Outside the refresh cadence the cached policy is shown instead of asking the server.
        if (!respectCadence || viewModel.repository.shouldRefreshAppUpdate()) {
            viewModel._uiState.update {
                it.copy(appUpdate = it.appUpdate.copy(checking = true, error = null))
            }
            // The fingerprint lookup and the policy request share one runCatching, so a throw from
            // either one reaches the same onFailure branch.
            runCatching {
                val fingerprint = AppUpdateSecurity.installedSigningCertSha256(viewModel.appContext)
                viewModel.repository.appVersionPolicy(viewModel.appContext.packageName, fingerprint)
            }.onSuccess { policy ->
                viewModel._uiState.update {
                    // Builds a new AppUpdateUiState instead of copying the old one, so any field
                    // not passed here takes the constructor's default rather than its previous
                    // value.
                    it.copy(
                        appUpdate = AppUpdateUiState(
                            checking = false,
                            policy = policy,
                            lastCheckedAt = System.currentTimeMillis(),
                            error = if (policy.updateAvailable) {
                                viewModel.localize("Update available.", "有新版本可用。", "有新版本可用。")
                            } else if (silent) {
                                null
                            } else {
                                viewModel.localize("Already up to date.", "已是最新版本。", "已是最新版本。")
                            }
                        )
                    )
                }
                // Only apk mode starts an in-app download. Other update modes only set the
                // message.
                if (policy.updateAvailable && policy.updateMode == "apk") {
                    viewModel.downloadAppUpdate()
                }
            }.onFailure { error ->
                viewModel._uiState.update {
                    it.copy(
                        appUpdate = it.appUpdate.copy(
                            checking = false,
                            lastCheckedAt = System.currentTimeMillis(),
                            error = if (silent) {
                                null
                            } else {
                                viewModel.localizeMessage(
                                    error.message,
                                    "Could not check for updates.",
                                    "无法检查更新。",
                                    "無法檢查更新。"
                                )
                            }
                        )
                    )
                }
            }
        } else {
            viewModel.hydrateAppUpdateFromCache()
        }
    }
}
