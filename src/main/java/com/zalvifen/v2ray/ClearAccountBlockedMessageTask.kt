/*
 * Waits ten seconds, then asks MainViewModel to clear the given message.
 */
package com.zalvifen.v2ray

import kotlinx.coroutines.delay

internal class ClearAccountBlockedMessageTask(
    private val accountBlockedMessage: String?,
    private val viewModel: MainViewModel
) {
    suspend fun run() {
            // A null message returns at once, with no delay.
            accountBlockedMessage ?: return
            delay(10000)
            viewModel.clearMessage(accountBlockedMessage)
    }
}
