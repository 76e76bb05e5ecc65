/*
 * Copies each emitted notification list into UI state, replacing the previous list as a whole, so
 * an empty list clears every shown notification.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.push.AppNotification
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NotificationsCollector(private val viewModel: MainViewModel) : FlowCollector<List<AppNotification>> {
    override suspend fun emit(value: List<AppNotification>) {
        viewModel._uiState.update { it.copy(notifications = value) }
    }
}
