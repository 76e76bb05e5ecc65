package com.zalvifen.v2ray

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Why the account may not connect (expired, over its data limit, disabled), in the app language,
 * while it is the message shown (a refused connect shows it until dismissed or cleared); else null.
 */
internal fun accountConnectBlockedMessage(state: MainUiState): String? =
    state.user.accountAccessState().connectBlockedMessage(state.appSettings.appLanguage)?.takeIf { it == state.message }

/**
 * A banner over the screen telling why connecting is blocked, with a close button.
 */
@Composable
internal fun AccountConnectBlockedBanner(
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        shadowElevation = 4.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                message,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            IconButton(onClick = onDismiss, content = closeIconContent)
        }
    }
}
