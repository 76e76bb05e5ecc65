/*
 * Turns download-worker updates into app-update UI state. Pending or running work marks the update
 * as downloading, with the worker's progress. Success marks it ready to install and posts a
 * notification. Failure or cancellation stops the download and sets an error message. The policy
 * supplies the version name shown in that notification.
 */
package com.zalvifen.v2ray

import androidx.work.WorkInfo

import com.zalvifen.v2ray.api.AppVersionPolicy
import com.zalvifen.v2ray.update.AppUpdateNotifier

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class WorkInfoCollector(
    private val viewModel: MainViewModel,
    private val policy: AppVersionPolicy
) : FlowCollector<WorkInfo> {
    override suspend fun emit(value: WorkInfo) {
        // Falls back to the current progress when the worker reports none. For example, a state at
        // 40 with no progress key stays at 40 instead of dropping to 0.
        val progress = value.progress.getInt("progress", viewModel.uiState.value.appUpdate.progress)
        // Enqueued and blocked work count as downloading too, so the UI shows the download as
        // started before the worker runs.
        when (value.state) {
            WorkInfo.State.ENQUEUED,
            WorkInfo.State.RUNNING,
            WorkInfo.State.BLOCKED -> viewModel._uiState.update {
                it.copy(
                    appUpdate = it.appUpdate.copy(
                        downloading = true,
                        progress = progress,
                        readyToInstall = false,
                        error = null
                    )
                )
            }
            WorkInfo.State.SUCCEEDED -> {
                viewModel._uiState.update {
                    it.copy(
                        appUpdate = it.appUpdate.copy(
                            downloading = false,
                            progress = 100,
                            readyToInstall = true,
                            error = viewModel.localize(
                                "Update is ready to install.",
                                "新版本已准备好安装。",
                                "新版本已準備好安裝。"
                            )
                        )
                    )
                }
                // Reads appLanguage from the current settings, so the notification follows
                // whatever language is set at this moment.
                AppUpdateNotifier.showReady(
                    viewModel.appContext,
                    policy.latestVersionName,
                    viewModel.uiState.value.appSettings.appLanguage
                )
            }
            // Keeps the last progress and readyToInstall values. Only the downloading flag and the
            // message change.
            WorkInfo.State.FAILED,
            WorkInfo.State.CANCELLED -> viewModel._uiState.update {
                it.copy(
                    appUpdate = it.appUpdate.copy(
                        downloading = false,
                        error = viewModel.localize(
                            "Update download failed.",
                            "更新下载失败。",
                            "更新下載失敗。"
                        )
                    )
                )
            }
        }
    }
}
