package com.zalvifen.v2ray

import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.zalvifen.v2ray.update.AppUpdateDownloadWorker
import kotlinx.coroutines.launch

/**
 * Checks for an update (CheckAppUpdateAction). With [respectCadence] the server is asked only when the cached policy
 * is due; [silent] hides every message but "update available".
 */
fun MainViewModel.checkAppUpdate(respectCadence: Boolean = false, silent: Boolean = false) {
    viewModelScope.launch { CheckAppUpdateAction(respectCadence, this@checkAppUpdate, silent).execute() }
}

/** Downloads the policy's APK in the background and follows the work's progress (WorkInfoObserver). */
fun MainViewModel.downloadAppUpdate() {
    val policy = uiState.value.appUpdate.policy ?: return
    val request = AppUpdateDownloadWorker.request(policy)
    val workManager = WorkManager.getInstance(appContext)
    workManager.enqueue(request)
    viewModelScope.launch { WorkInfoObserver(workManager, request, this@downloadAppUpdate, policy).execute() }
}
