/*
 * Renders the slide menu's server list as a header with a close button over a lazy list with one
 * row per entry in the UI state's nodes. For each node it works out whether the row is locked and
 * whether it is the current selection, then passes both to the private row composable. Taps go
 * back through the two selection callbacks, so the menu keeps no selection state of its own.
 */
package com.zalvifen.v2ray

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvifen.v2ray.api.VpnNodeConfig

/**
 * The server list of the slide menu. The auto-select entry goes to [onSelectNode], every other
 * server to [onSelectAvailableNode]; both callers apply the trial and expiry rules. A lock marks
 * the servers those rules send to purchase. [onRequestExit] is accepted for the caller and not
 * used here: the menu is composed while closed too, so it cannot own the back key.
 */
@Composable
internal fun ServerSideMenu(
    state: MainUiState,
    width: Dp,
    onClose: () -> Unit,
    onRequestExit: () -> Unit,
    onSelectNode: (Int) -> Unit,
    onSelectAvailableNode: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The language, selected id and access state are read once per composition and shared by every
    // row below.
    val language = state.appSettings.appLanguage
    // When no node is selected this is null, so no row compares equal and none gets the check mark
    // or the bold title.
    val selectedId = state.selectedNode()?.node?.id
    val access = state.user.accountAccessState()
    Column(
        modifier = modifier
            .width(width)
            .fillMaxHeight()
            .statusBarsPadding(),
    ) {
        Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                language.text(UiTextKey.ChooseServer),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(onClick = onClose, content = closeIconContent)
        }
        HorizontalDivider()
        LazyColumn {
            // Keying items by node id keeps each row's identity when the list is reordered; the
            // key must be unique per node, so two nodes with the same id are not allowed here.
            items(state.nodes, key = { it.node.id }) { option ->
                val auto = option.isGlobalAutoSelectNode()
                // A row is locked when the account is expired, when the node is unavailable, or
                // when a trial user picks any node but auto-select. For example, a trial user who
                // is not expired sees an available auto-select row unlocked and every other server
                // locked; once expired, every row is locked.
                val locked = access.isExpired || !option.available ||
                    (state.user.isTrialUserGroup() && !auto)
                ServerRow(
                    option = option,
                    title = nodeTitle(option, language),
                    subtitle = option.displayRegion(state.user),
                    latencyMs = option.cachedLatencyMs(state.localLatencyBySelector),
                    selected = option.node.id == selectedId,
                    locked = locked,
                    onClick = { if (auto) onSelectNode(option.node.id) else onSelectAvailableNode(option.node.id) },
                )
            }
        }
    }
}

/**
 * One tappable server row: flag, title and region, then cached latency and a trailing status icon.
 */
@Composable
private fun ServerRow(
    option: VpnNodeConfig,
    title: String,
    subtitle: String,
    latencyMs: Long,
    selected: Boolean,
    locked: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(countryFlag(option.node.countryCode))
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
        // A latency of zero or less is treated as unknown and shows nothing, so an untested node
        // has no "0 ms" label.
        if (latencyMs > 0) Text("$latencyMs ms", style = MaterialTheme.typography.bodySmall)
        // Lock takes priority over the check, so a selected server that is also locked shows only
        // the lock.
        when {
            locked -> Icon(Icons.Rounded.Lock, contentDescription = null)
            selected -> Icon(Icons.Rounded.Check, contentDescription = null)
        }
    }
}
