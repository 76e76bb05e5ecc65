/*
 * Draws the Home tab from one MainUiState snapshot and reports every tap through its callbacks,
 * keeping no state of its own apart from the connected-time clock. HomeScreen derives the access
 * state, the selected node and an idle flag, and these drive the connect button, the server card
 * and the subscription card. recommendedCountries turns the node list into the country strip. A
 * new node list triggers onRefreshLatency, and the results come back through
 * localLatencyBySelector and refreshingLatency.
 */
package com.zalvifen.v2ray

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvifen.v2ray.api.VpnNodeConfig
import com.zalvifen.v2ray.vpn.VpnConnectionState
import kotlinx.coroutines.delay

/**
 * The Home tab: the world map, the connect button, the selected server with its latency, traffic
 * and connected time while connected, the recommended countries and the purchase entry.
 * Connecting goes through [onConnectClick] (VPN permission first); stopping through [onToggleVpn].
 */
@Composable
internal fun HomeScreen(
    state: MainUiState,
    onOpenMenu: () -> Unit,
    onToggleVpn: () -> Unit,
    onConnectClick: () -> Unit,
    onNodeSelected: (Int) -> Unit,
    onPurchaseClick: () -> Unit,
    onRefreshLatency: () -> Unit,
) {
    val language = state.appSettings.appLanguage
    // Recomputed on each recomposition from state.user; a null user gives Missing.
    val access = state.user.accountAccessState()
    val selected = state.selectedNode()
    // Failed counts as idle, so after a failed attempt the big button starts a new connection
    // instead of trying to stop one.
    val idle = state.vpnState == VpnConnectionState.Disconnected || state.vpnState == VpnConnectionState.Failed
    // 0 when no server is selected, and 0 shows as "-" in the server card below.
    val latencyMs = selected?.cachedLatencyMs(state.localLatencyBySelector) ?: 0
    // Each server list that arrives is measured (every available server), for this card and the menu.
    LaunchedEffect(state.nodes) { onRefreshLatency() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onOpenMenu) {
                Icon(Icons.Rounded.Menu, contentDescription = language.text(UiTextKey.ChooseServer))
            }
            Spacer(Modifier.weight(1f))
            Text(language.text(vpnStateText(state.vpnState)), fontWeight = FontWeight.SemiBold)
        }
        HomeDotMatrixBanner(minHeight = 160.dp, maxHeight = 240.dp, connected = state.vpnState == VpnConnectionState.Connected)
        // Idle taps go to onConnectClick, while Connecting and Connected taps go to onToggleVpn.
        // The button is disabled only while Disconnecting.
        Button(
            onClick = if (idle) onConnectClick else onToggleVpn,
            modifier = Modifier.size(150.dp),
            enabled = state.vpnState != VpnConnectionState.Disconnecting,
            shape = CircleShape,
        ) {
            Text(
                when (state.vpnState) {
                    // Only the idle label depends on the account: ExpiredTrial reads "Renew to
                    // connect" and OverLimit reads "Contact support". The tap still goes to
                    // onConnectClick.
                    VpnConnectionState.Disconnected, VpnConnectionState.Failed -> access.connectActionLabel(language)
                    VpnConnectionState.Connected -> language.text(UiTextKey.TapToDisconnect)
                    else -> language.text(vpnStateText(state.vpnState))
                },
            )
        }
        HomeCard(onOpenMenu, MaterialTheme.colorScheme.surfaceVariant) {
            // With no selected server the code is empty, which countryFlag turns into a globe.
            Text(countryFlag(selected?.node?.countryCode.orEmpty()))
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(language.text(UiTextKey.Server), style = MaterialTheme.typography.labelMedium)
                Text(selected?.let { nodeTitle(it, language) } ?: "-", fontWeight = FontWeight.SemiBold)
            }
            // Refreshing takes precedence over a cached value: while refreshingLatency is true,
            // "…" shows even if latencyMs is 85. Otherwise 85 shows "85 ms" and 0 shows "-".
            Text(
                when {
                    state.refreshingLatency -> "…"
                    latencyMs > 0 -> "$latencyMs ms"
                    else -> "-"
                },
            )
        }
        // Throughput shows only while Connected, and the clock is left out if connectedAtMillis is
        // null.
        if (state.vpnState == VpnConnectionState.Connected) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Each value gets one decimal in the default locale's format, so 3.456 and 12.04
                // show as 3.5 and 12.0.
                Text("↑ %.1f Mbps   ↓ %.1f Mbps".format(state.uploadMbps, state.downloadMbps))
                state.connectedAtMillis?.let { Text(connectedTime(it)) }
            }
        }
        // Keyed on the node list, so the strip is rebuilt only when a new list arrives, not on
        // every traffic update.
        val countries = remember(state.nodes) { recommendedCountries(state.nodes) }
        if (countries.isNotEmpty()) {
            val itemContent = RecommendedCountryStripItemContent(countries, selected, language, onNodeSelected, onOpenMenu)
            LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(
                    count = countries.size,
                    key = RecommendedCountryStripItemKey({ (it as RecommendedCountry).key }, countries),
                    contentType = RecommendedCountryStripContentType(RecommendedCountryStripDefaultContentType, countries),
                ) { index -> itemContent(this, index) }
            }
        }
        // Shown only when signed in. accountAccessState gives Missing only for a null user, so
        // this card never shows the Missing label.
        if (state.user != null) {
            HomeCard(onPurchaseClick, MaterialTheme.colorScheme.primaryContainer) {
                Text(access.subscriptionStatusLabel(language), modifier = Modifier.weight(1f))
                Text(access.renewActionLabel(language), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * One entry of the recommended country strip; the selected one is highlighted.
 */
@Composable
internal fun RecommendedCountryCard(
    country: RecommendedCountry,
    selected: Boolean,
    language: AppLanguage,
    onClick: () -> Unit,
) {
    // The selected entry switches to primaryContainer, and the whole surface is the click target.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The auto entry's code "AUTO" is not two letters, so it gets a globe here.
            Text(if (country.globalAutoSelect) "🌐" else countryFlag(country.countryCode))
            Text(country.displayName(language), style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * The global auto-select entry first, then one entry per two-letter country code of the
 * available nodes, in list order.
 */
internal fun recommendedCountries(nodes: List<VpnNodeConfig>): List<RecommendedCountry> {
    // Only the first available auto-select node becomes an entry, with key "GLOBAL" and code
    // "AUTO"; any further auto nodes are dropped.
    val auto = nodes.firstOrNull { it.available && it.isGlobalAutoSelectNode() }
        ?.let { RecommendedCountry("GLOBAL", "AUTO", it.node.id, globalAutoSelect = true) }
    // Auto-select nodes and codes that are not exactly two characters are skipped. distinctBy
    // keeps the first node for each uppercased code, so "us" (id 4) followed by "US" (id 9) gives
    // one "US" entry for id 4.
    val countries = nodes
        .filter { it.available && !it.isGlobalAutoSelectNode() && it.node.countryCode.length == 2 }
        .distinctBy { it.node.countryCode.uppercase() }
        .map { RecommendedCountry(it.node.countryCode.uppercase(), it.node.countryCode.uppercase(), it.node.id) }
    // listOfNotNull drops the auto entry when there is none, so the result can be empty.
    return listOfNotNull(auto) + countries
}

/**
 * The node's name; the global auto-select node reads "Auto Select" in the app language.
 */
internal fun nodeTitle(node: VpnNodeConfig, language: AppLanguage): String =
    if (node.isGlobalAutoSelectNode()) language.localized("Auto Select", "自动选择", "自動選擇") else node.node.name

/**
 * The regional-indicator flag of a two-letter country code; a globe for anything else.
 */
internal fun countryFlag(countryCode: String): String =
    if (countryCode.length == 2 && countryCode.all { it.isLetter() && it.code < 128 }) {
        // Each letter maps to U+1F1E6 plus its offset from 'A'. For example, "us" gives U (offset
        // 20) and S (offset 18), which become U+1F1FA and U+1F1F8.
        countryCode.uppercase().map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    } else {
        "🌐"
    }

/**
 * A full-width clickable card. Its content runs in RowScope, so callers can give children weight,
 * as the server name column does.
 */
@Composable
private fun HomeCard(onClick: () -> Unit, color: Color, content: @Composable RowScope.() -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = color,
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

/**
 * Each connection state maps to one text key; Disconnecting shows ClosingTunnel.
 */
private fun vpnStateText(state: VpnConnectionState): UiTextKey = when (state) {
    VpnConnectionState.Disconnected -> UiTextKey.Disconnected
    VpnConnectionState.Connecting -> UiTextKey.Connecting
    VpnConnectionState.Connected -> UiTextKey.Connected
    VpnConnectionState.Disconnecting -> UiTextKey.ClosingTunnel
    VpnConnectionState.Failed -> UiTextKey.ConnectionFailed
}

// hh:mm:ss since the tunnel came up, ticking once a second.
@Composable
private fun connectedTime(sinceMillis: Long): String {
    // now is this file's only state. Reading it below makes the text recompose each time the loop
    // writes to it.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on sinceMillis, so a new connection time restarts the loop. Leaving composition
    // cancels the loop at its delay.
    LaunchedEffect(sinceMillis) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // A clock that reads earlier than sinceMillis gives 0 instead of a negative time.
    val seconds = ((now - sinceMillis) / 1_000).coerceAtLeast(0)
    // Hours do not wrap: 3725 s gives 01:02:05 and 90000 s gives 25:00:00.
    return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}
