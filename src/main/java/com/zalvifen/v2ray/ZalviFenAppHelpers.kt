/*
 * Holds main-screen helpers: a bottom-bar tab, a gate that routes a server pick to selection or
 * purchase, a current-node lookup with a default, and update handling. handleAppUpdateAction sends
 * updates either to the injected sideload installer or to openStoreUpdate. Callers own all
 * navigation; these functions only choose which callback runs.
 */
package com.zalvifen.v2ray

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.zalvifen.v2ray.api.AppVersionPolicy
import com.zalvifen.v2ray.api.VpnNodeConfig

@Composable
internal fun RowScope.WahooBottomBarItem(
    selected: Boolean,
    onClick: () -> Unit,
    icon: @Composable (Color) -> Unit,
    label: String,
) {
    // One color drives both the icon and the label, so a selected tab tints both with the primary
    // color.
    val color = if (selected) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // weight(1f) gives each item in the row an equal share of width, and the whole 80dp column is
    // the tap target.
    Column(
        modifier = Modifier
            .weight(1f)
            .height(80.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        icon(color)
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = label,
            color = color,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

internal fun onSelectAvailableServer(
    nodeId: Int,
    stateValue: MainUiState,
    onSelectNode: (Int) -> Unit,
    onOpenPurchase: () -> Unit,
    onClosePicker: () -> Unit,
) {
    // An id that is not in the node list is ignored, and no callback runs.
    val option = stateValue.nodes.firstOrNull { it.node.id == nodeId } ?: return
    // Checks run in order: expired account, then a trial user picking anything but the global
    // auto-select node, then an unavailable node; each leads to purchase.
    if (stateValue.user.accountAccessState().isExpired) {
        onOpenPurchase()
        return
    }
    if (stateValue.user.isTrialUserGroup() && !option.isGlobalAutoSelectNode()) {
        onOpenPurchase()
        return
    }
    if (option.available) {
        onSelectNode(nodeId)
        onClosePicker()
    } else {
        onOpenPurchase()
    }
}

fun MainUiState.selectedNode(): VpnNodeConfig? {
    // Falls back to defaultServer when selectedNodeId matches no node, so the result may still be
    // null.
    return nodes.firstOrNull { it.node.id == selectedNodeId } ?: defaultServer(nodes)
}

internal fun handleAppUpdateAction(
    activity: ComponentActivity?,
    policy: AppVersionPolicy?,
    installSideload: () -> Unit,
) {
    val current = policy ?: return
    // Only the exact mode "apk" uses the sideload installer; any other value opens a store.
    if (current.updateMode == "apk") {
        installSideload()
    } else {
        openStoreUpdate(activity, current)
    }
}

internal fun openStoreUpdate(activity: ComponentActivity?, policy: AppVersionPolicy) {
    val target = activity ?: return
    // A blank policy package name falls back to this app's own package, which the web fallback URL
    // also uses.
    val pkg = policy.packageName.ifBlank { target.packageName }
    val storeUrl = policy.distributionStoreUrl.ifBlank { "market://details?id=$pkg" }
    // Fall back to the Play Store web page when the store link can't be opened.
    runCatching {
        target.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
    }.onFailure {
        target.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$pkg"),
            ),
        )
    }
}
