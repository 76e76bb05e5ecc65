package com.zalvifen.v2ray

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The three strings are passed in the same order as in every other localized call in this file.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun openStoreButton(onClick: () -> Unit, language: AppLanguage) {
    TextButton(onClick = onClick) {
        Text(language.localized("Open Store", "打开商店", "開啟商店"))
    }
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun laterButton(onClick: () -> Unit, language: AppLanguage) {
    TextButton(onClick = onClick) {
        Text(language.localized("Later", "稍后", "稍後"))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WahooTopBar(
    signedIn: Boolean,
    language: AppLanguage,
    title: String,
    canNavigateBack: Boolean,
    showActions: Boolean,
    showRestore: Boolean,
    onNavigateBack: () -> Unit,
    onRefresh: () -> Unit,
    onRestorePurchase: () -> Unit,
    onSignOut: () -> Unit
) {
    // The top bar and the bottom bar both use the surface color as their container, so the two
    // bars match.
    CenterAlignedTopAppBar(
        title = {
            Text(text = title, fontWeight = FontWeight.SemiBold)
        },
        navigationIcon = {
            if (canNavigateBack) {
                // Whenever canNavigateBack is true, this back button is shown and the sign-out
                // icon is hidden, so the two never appear together.
                IconButton(onClick = onNavigateBack) {
                    Icon(Icons.Rounded.ArrowBack, contentDescription = null)
                }
            }
        },
        actions = {
            if (showRestore) {
                // Actions are placed in a row in call order, so Restore always sits before the
                // sign-out icon. Restore does not depend on signedIn.
                TextButton(onClick = onRestorePurchase) {
                    Text(language.localized("Restore", "恢复", "恢復"))
                }
            }
            // Sign-out is only offered on top-level screens of a signed-in user.
            if (signedIn && showActions && !canNavigateBack) {
                IconButton(onClick = onSignOut) {
                    Icon(Icons.Rounded.Logout, contentDescription = null)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            titleContentColor = MaterialTheme.colorScheme.onSurface
        )
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WahooBottomBar(tab: AppTab, language: AppLanguage, onSelect: (AppTab) -> Unit) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        // scope passes the NavigationBar's RowScope on to the item. Each item is selected by
        // comparing it with tab, so at most one is highlighted. A tab other than these three
        // highlights none.
        WahooBottomBarItem(
            scope = this,
            selected = tab == AppTab.Home,
            onClick = { onSelect(AppTab.Home) },
            icon = { color -> Icon(Icons.Rounded.VpnKey, contentDescription = null, tint = color) },
            label = language.text(UiTextKey.Home)
        )
        WahooBottomBarItem(
            scope = this,
            selected = tab == AppTab.User,
            onClick = { onSelect(AppTab.User) },
            icon = { color -> Icon(Icons.Rounded.Person, contentDescription = null, tint = color) },
            label = language.text(UiTextKey.User)
        )
        WahooBottomBarItem(
            scope = this,
            selected = tab == AppTab.Settings,
            onClick = { onSelect(AppTab.Settings) },
            icon = { color -> Icon(Icons.Rounded.Settings, contentDescription = null, tint = color) },
            label = language.text(UiTextKey.Settings)
        )
    }
}
