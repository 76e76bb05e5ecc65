/*
 * Follows one download request's WorkManager status for as long as the calling coroutine keeps
 * collecting. Each non-null WorkInfo is passed to WorkInfoCollector.
 */
package com.zalvifen.v2ray

import androidx.lifecycle.asFlow
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.zalvifen.v2ray.api.AppVersionPolicy

import kotlinx.coroutines.flow.filterNotNull

internal class WorkInfoObserver(
    private val workManager: WorkManager,
    private val request: OneTimeWorkRequest,
    private val viewModel: MainViewModel,
    private val policy: AppVersionPolicy
) {
    suspend fun execute() {
        workManager.getWorkInfoByIdLiveData(request.id)
            .asFlow()
            .filterNotNull()
            .collect(WorkInfoCollector(viewModel, policy))
    }
}
