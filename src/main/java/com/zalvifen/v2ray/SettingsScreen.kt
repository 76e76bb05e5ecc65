/*
 * Builds the Settings tab: a main list of grouped rows, plus one sub-page for each settings route,
 * and shared row building blocks. Which view shows depends only on the route in the UI state; row
 * taps call back to open or close a route rather than navigating themselves. Pages that edit plain
 * settings hand a copy-transform to the update callback, so each change is a single function from
 * old settings to new ones. A few rows keep local Compose state: edited field text, the connection
 * test's job and status, and the push switch.
 */
package com.zalvifen.v2ray

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.InstallMobile
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import com.zalvifen.v2ray.vpn.DnsModeOverride
import com.zalvifen.v2ray.vpn.LocalDnsOverride
import com.zalvifen.v2ray.vpn.MihomoLogLevel
import com.zalvifen.v2ray.vpn.RemoteDnsOverride
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The Settings tab. With no [MainUiState.settingsRoute] it lists the settings; otherwise it shows
 * that route's page, and the back key closes it. Settings the page edits itself go through
 * [onUpdateSettings]; the connection test runs [onConnectivityTest] with the saved URL and
 * timeout.
 */
@Composable
internal fun SettingsScreen(
    state: MainUiState,
    onSetRoutingMode: (RoutingMode) -> Unit,
    onSetAppearance: (AppearanceMode) -> Unit,
    onCheckUpdate: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onUpdateAction: () -> Unit,
    onSignOut: () -> Unit,
    onAddPasskey: () -> Unit,
    onSetLanguage: (AppLanguage) -> Unit,
    onSetPushEnabled: (Boolean) -> Unit,
    onRefreshPushToken: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onSendTestNotification: () -> Unit,
    onResetLocalAccountData: () -> Unit,
    onClearCache: () -> Unit,
    onOpenRoute: (SettingsRoute) -> Unit,
    onCloseRoute: () -> Unit,
    onUpdateSettings: ((AppSettings) -> AppSettings) -> Unit,
    onLoadPasskeys: () -> Unit,
    onDeletePasskey: (String) -> Unit,
    onMarkNotificationRead: (String) -> Unit,
    onClearNotifications: () -> Unit,
    onResetConfig: () -> Unit,
    onRefreshDebugDiagnostics: () -> Unit,
    onDeleteAccount: () -> Unit,
    onConnectivityTest: suspend (url: String, timeoutMs: Long) -> Boolean,
) {
    // Language and settings are taken from the state each composition, so a change saved by any
    // row re-renders every label and value.
    val language = state.appSettings.appLanguage
    val settings = state.appSettings
    val tint = MaterialTheme.colorScheme.primary
    val route = state.settingsRoute
    if (route != null) {
        // The back handler is registered only while a route is open, so on the main list the back
        // key goes to whoever handles it further up.
        BackHandler(onBack = onCloseRoute)
        // Referral is handled before the shared page wrapper so it is not nested inside a second
        // scrolling column.
        if (route == SettingsRoute.Referral) {
            // ReferralScreen is a whole SettingsPage of its own.
            ReferralScreen(state.user, language)
            return
        }
        SettingsPage {
            // This when must cover every route to compile; Referral is listed at the end as a
            // no-op because the early return above already handled it.
            when (route) {
                SettingsRoute.Language -> SettingsGroup(language.text(UiTextKey.Language)) {
                    // Picking a language goes straight to the language callback instead of through
                    // the settings update.
                    RadioRows(AppLanguage.entries, settings.appLanguage, { languageLabel(it, language) }, onSetLanguage)
                }
                SettingsRoute.RoutingRules -> {
                    SettingsGroup(language.text(UiTextKey.RoutingMode)) {
                        RadioRows(RoutingMode.entries, settings.routingMode, { routingModeLabel(it, language) }, onSetRoutingMode)
                    }
                    SettingsGroup(language.text(UiTextKey.RoutingRules)) {
                        // These three rows are read-only: they show the active profile names and
                        // have no tap action.
                        InfoRow(language.localized("Rule profile", "规则配置", "規則設定"), state.ruleProfile.wireName, Icons.Rounded.Route, tint)
                        InfoRow(language.localized("DNS profile", "DNS 配置", "DNS 設定"), state.dnsProfile.wireName, Icons.Rounded.Dns, tint)
                        InfoRow(language.localized("Routing profile", "路由配置", "路由設定"), settings.routingProfile, Icons.Rounded.Tune, tint)
                    }
                }
                // The DNS and General pages receive the update callback itself and build their own
                // copy-transforms.
                SettingsRoute.Dns -> DnsPage(settings, language, onUpdateSettings)
                SettingsRoute.General -> GeneralPage(settings, language, onUpdateSettings)
                SettingsRoute.LogLevel -> SettingsGroup(language.text(UiTextKey.LogLevel)) {
                    // Log levels are labelled by their own label field, not through the language,
                    // so they read the same in every language.
                    RadioRows(MihomoLogLevel.entries, settings.logLevel, { it.label }) { level ->
                        onUpdateSettings { it.copy(logLevel = level) }
                    }
                }
                // The passkey page starts its own load when it enters composition.
                SettingsRoute.Passkeys -> PasskeysPage(state, language, onLoadPasskeys, onAddPasskey, onDeletePasskey)
                SettingsRoute.Notifications -> NotificationsPage(
                    state, language, onSetPushEnabled, onRefreshPushToken, onOpenNotificationSettings,
                    onSendTestNotification, onMarkNotificationRead, onClearNotifications,
                )
                SettingsRoute.About -> SettingsGroup(language.text(UiTextKey.AboutUs)) {
                    InfoRow(language.text(UiTextKey.AppInfo), BuildConfig.APPLICATION_ID, Icons.Rounded.Info, tint)
                    // Shows the version name followed by the build number in parentheses.
                    InfoRow(language.text(UiTextKey.Version), "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", Icons.Rounded.SystemUpdate, tint)
                    InfoRow(language.localized("Channel", "渠道", "渠道"), BuildConfig.APP_CHANNEL, Icons.Rounded.Tune, tint)
                }
                SettingsRoute.Config -> {
                    SettingsGroup(language.text(UiTextKey.V2RayConfiguration)) {
                        InfoRow(language.text(UiTextKey.Version), state.coreConfigVersionCode.toString(), Icons.Rounded.Description, tint)
                        // The server row shows how many nodes the state holds, not a server name.
                        InfoRow(language.text(UiTextKey.Server), state.nodes.size.toString(), Icons.Rounded.Dns, tint)
                        // A missing or non-positive sync time shows as "-" via the date formatter
                        // at the bottom of this file.
                        InfoRow(language.text(UiTextKey.Sync), dateTime(state.serverPayloadUpdatedAtMillis), Icons.Rounded.Refresh, tint)
                    }
                    Button(onClick = onResetConfig, modifier = Modifier.fillMaxWidth()) {
                        Text(language.localized("Reset configuration", "重置配置", "重設設定"))
                    }
                }
                // All five diagnostics routes share one page, which picks what to show from the
                // route it is given.
                SettingsRoute.DebugBootstrap, SettingsRoute.DebugManifest, SettingsRoute.DebugMihomoLogs,
                SettingsRoute.DebugAppLogs, SettingsRoute.DebugConfigYaml,
                -> DebugPage(state, route, language, onRefreshDebugDiagnostics)
                SettingsRoute.AccountDelete -> {
                    Text(
                        language.localized(
                            "Deleting the account removes it and its service from the server. This cannot be undone.",
                            "删除账户会从服务器移除该账户及其服务，且无法恢复。",
                            "刪除帳戶會從伺服器移除該帳戶及其服務，且無法復原。",
                        ),
                    )
                    // The delete button is drawn in the theme's error color, and this page adds no
                    // confirmation step of its own before calling the delete callback.
                    Button(
                        onClick = onDeleteAccount,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text(language.text(UiTextKey.DeleteAccount)) }
                }
                SettingsRoute.Referral -> Unit
            }
        }
        // Returning here keeps the main settings list from composing underneath an open page.
        return
    }
    val update = state.appUpdate
    val policy = update.policy
    SettingsPage {
        SettingsGroup(language.text(UiTextKey.Account)) {
            // A missing user or email shows "-" rather than an empty value.
            InfoRow(language.text(UiTextKey.Email), state.user?.email ?: "-", Icons.Rounded.Email, tint)
            // Rows with an empty value only open a route or run an action; their right side stays
            // blank.
            InfoRow(language.text(UiTextKey.Passkey), "", Icons.Rounded.Key, tint) { onOpenRoute(SettingsRoute.Passkeys) }
            InfoRow(language.text(UiTextKey.Referral), "", Icons.Rounded.CardGiftcard, tint) { onOpenRoute(SettingsRoute.Referral) }
            InfoRow(language.text(UiTextKey.SignOut), "", Icons.AutoMirrored.Rounded.Logout, tint, onSignOut)
            // Only the delete-account row uses the error color for its icon, and it opens a
            // confirmation page instead of deleting.
            InfoRow(language.text(UiTextKey.DeleteAccount), "", Icons.Rounded.PersonRemove, MaterialTheme.colorScheme.error) {
                onOpenRoute(SettingsRoute.AccountDelete)
            }
        }
        SettingsGroup(language.text(UiTextKey.RoutingAndNetwork)) {
            // The routing mode can be changed here on the main list as well as on the routing
            // rules page; both use the same callback.
            RadioRows(RoutingMode.entries, settings.routingMode, { routingModeLabel(it, language) }, onSetRoutingMode)
            RouteRow(SettingsRoute.RoutingRules, language, Icons.Rounded.Route, onOpenRoute)
            RouteRow(SettingsRoute.Dns, language, Icons.Rounded.Dns, onOpenRoute)
            RouteRow(SettingsRoute.General, language, Icons.Rounded.Tune, onOpenRoute)
            RouteRow(SettingsRoute.LogLevel, language, Icons.AutoMirrored.Rounded.Article, onOpenRoute, settings.logLevel.label)
            // The test row appears only while the switch on the General page is on.
            if (settings.connectivityTestEnabled) {
                ConnectivityTestRow(settings, language, onConnectivityTest)
            }
        }
        SettingsGroup(language.text(UiTextKey.Appearance)) {
            RadioRows(AppearanceMode.entries, settings.appearance, { appearanceLabel(it, language) }, onSetAppearance)
            RouteRow(SettingsRoute.Language, language, Icons.Rounded.Language, onOpenRoute, languageLabel(settings.appLanguage, language))
            // The notifications row's value is the unread count: 3 unread gives "3", and 0 unread
            // gives an empty value rather than "0".
            RouteRow(
                SettingsRoute.Notifications,
                language,
                Icons.Rounded.Notifications,
                onOpenRoute,
                state.notifications.count { !it.read }.takeIf { it > 0 }?.toString().orEmpty(),
            )
        }
        SettingsGroup(language.text(UiTextKey.AppInfo)) {
            // The value checks cases in order: checking shows an ellipsis, no policy yet shows the
            // installed version, an available update shows the latest name or, if that is blank,
            // its version code, and otherwise an up-to-date message.
            InfoRow(
                language.localized("Check for updates", "检查更新", "檢查更新"),
                when {
                    update.checking -> "…"
                    policy == null -> BuildConfig.VERSION_NAME
                    update.updateAvailable -> policy.latestVersionName.ifBlank { policy.latestVersionCode.toString() }
                    else -> language.localized("Up to date", "已是最新", "已是最新")
                },
                Icons.Rounded.SystemUpdate,
                tint,
                onCheckUpdate,
            )
            // The download row is only for the apk mode, and it is hidden once the file is ready
            // to install; while downloading it shows the progress as a percentage.
            if (update.updateAvailable && policy?.updateMode == "apk" && !update.readyToInstall) {
                InfoRow(
                    language.localized("Download update", "下载更新", "下載更新"),
                    if (update.downloading) "${update.progress}%" else "",
                    Icons.Rounded.Download,
                    tint,
                    onDownloadUpdate,
                )
            }
            // This row appears once an apk is ready, or at once for any mode other than apk. Its
            // label reads "Install update" only in apk mode; a store mode, or a missing policy,
            // gets the store label.
            if (update.readyToInstall || (update.updateAvailable && policy?.updateMode != "apk")) {
                InfoRow(
                    if (policy?.updateMode == "apk") {
                        language.localized("Install update", "安装更新", "安裝更新")
                    } else {
                        language.localized("Open Store", "打开商店", "開啟商店")
                    },
                    "",
                    Icons.Rounded.InstallMobile,
                    tint,
                    onUpdateAction,
                )
            }
            // A blank error is skipped, and the raw message is passed as both the key and the
            // fallback text.
            update.error?.takeIf { it.isNotBlank() }?.let {
                Text(language.localizedAppMessage(it, it), modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            RouteRow(SettingsRoute.Config, language, Icons.Rounded.Description, onOpenRoute)
            InfoRow(language.localized("Clear cache", "清除缓存", "清除快取"), "", Icons.Rounded.CleaningServices, tint, onClearCache)
            ResetLocalAccountDataRow(language, onResetLocalAccountData)
            RouteRow(SettingsRoute.About, language, Icons.Rounded.Info, onOpenRoute)
        }
        SettingsGroup(language.text(UiTextKey.Diagnostics)) {
            // The diagnostics rows are built from this fixed list, so a new debug route needs to
            // be added here as well as to the page dispatch above.
            listOf(
                SettingsRoute.DebugBootstrap,
                SettingsRoute.DebugManifest,
                SettingsRoute.DebugMihomoLogs,
                SettingsRoute.DebugAppLogs,
                SettingsRoute.DebugConfigYaml,
            ).forEach { RouteRow(it, language, Icons.Rounded.BugReport, onOpenRoute) }
        }
    }
}

/**
 * A scrolling column for a settings-style page.
 */
@Composable
internal fun SettingsPage(content: @Composable ColumnScope.() -> Unit) {
    // The whole page scrolls as one, so pages with long content such as logs grow this column
    // rather than scrolling on their own.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * A rounded card of rows, with an optional title above it.
 */
@Composable
internal fun SettingsGroup(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The title sits outside the card, so a group without a title is just the card.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        title?.let {
            Text(it, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(content = content)
        }
    }
}

/**
 * One row: icon, label and value; clickable when [onClick] is given.
 */
@Composable
internal fun InfoRow(
    label: String,
    value: String,
    icon: ImageVector,
    iconTint: Color,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(22.dp))
        Text(label, modifier = Modifier.padding(horizontal = 12.dp), fontWeight = FontWeight.Medium)
        // The value takes the remaining width and is aligned to the end, which pushes it to the
        // right edge after the label.
        Text(
            value,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * A row that opens a route, labelled with the route's own text key and tinted with the primary
 * color.
 */
@Composable
private fun RouteRow(
    route: SettingsRoute,
    language: AppLanguage,
    icon: ImageVector,
    onOpenRoute: (SettingsRoute) -> Unit,
    value: String = "",
) {
    InfoRow(language.text(route.textKey), value, icon, MaterialTheme.colorScheme.primary) { onOpenRoute(route) }
}

/**
 * One radio row per option, with the selected one found by equality against each option.
 */
@Composable
private fun <T> RadioRows(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    options.forEach { option ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = option == selected, onClick = { onSelect(option) })
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = option == selected, onClick = null, modifier = Modifier.padding(8.dp))
            Text(label(option))
        }
    }
}

/**
 * A label on the left with a switch on the right; the switch's checked state comes only from the
 * caller.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// Each change is saved at once; the field keeps its own text so saving cannot move the cursor.
@Composable
private fun SettingField(label: String, initial: String, onChange: (String) -> Unit) {
    // The initial value is read only on first composition; later changes to it from outside do not
    // replace the text shown here.
    var text by remember { mutableStateOf(initial) }
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            onChange(it)
        },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
    )
}

/**
 * DNS override page: each radio group and field saves its change straight away through a settings
 * copy.
 */
@Composable
private fun DnsPage(
    settings: AppSettings,
    language: AppLanguage,
    onUpdateSettings: ((AppSettings) -> AppSettings) -> Unit,
) {
    SettingsGroup(language.localized("DNS mode", "DNS 模式", "DNS 模式")) {
        RadioRows(DnsModeOverride.entries, settings.dnsModeOverride, { it.wireName }) { mode ->
            onUpdateSettings { it.copy(dnsModeOverride = mode) }
        }
    }
    SettingsGroup(language.localized("Local DNS", "本地 DNS", "本機 DNS")) {
        RadioRows(LocalDnsOverride.entries, settings.localDnsOverride, { it.name }) { mode ->
            onUpdateSettings { it.copy(localDnsOverride = mode) }
        }
        // The custom local DNS field appears only while the Custom option is chosen, and the same
        // holds below for the DoH field and CustomDoh.
        if (settings.localDnsOverride == LocalDnsOverride.Custom) {
            SettingField(language.text(UiTextKey.Dns), settings.customLocalDns) { value ->
                onUpdateSettings { it.copy(customLocalDns = value) }
            }
        }
    }
    SettingsGroup(language.localized("Remote DNS", "远程 DNS", "遠端 DNS")) {
        RadioRows(RemoteDnsOverride.entries, settings.remoteDnsOverride, { it.name }) { mode ->
            onUpdateSettings { it.copy(remoteDnsOverride = mode) }
        }
        if (settings.remoteDnsOverride == RemoteDnsOverride.CustomDoh) {
            SettingField("DoH", settings.customRemoteDns) { value ->
                onUpdateSettings { it.copy(customRemoteDns = value) }
            }
        }
    }
    SettingsGroup(language.text(UiTextKey.Advanced)) {
        SettingField(language.localized("Extra fake-IP filter", "额外 Fake-IP 过滤", "額外 Fake-IP 過濾"), settings.extraFakeIpFilter) { value ->
            onUpdateSettings { it.copy(extraFakeIpFilter = value) }
        }
        // Resetting goes through the settings' own reset function rather than setting each DNS
        // field here.
        InfoRow(language.localized("Reset DNS", "重置 DNS", "重設 DNS"), "", Icons.Rounded.Refresh, MaterialTheme.colorScheme.primary) {
            onUpdateSettings { it.resetDnsOverrides() }
        }
    }
}

/**
 * Switches and text fields for general options; the numeric ones are saved as the raw text typed.
 */
@Composable
private fun GeneralPage(
    settings: AppSettings,
    language: AppLanguage,
    onUpdateSettings: ((AppSettings) -> AppSettings) -> Unit,
) {
    SettingsGroup(language.text(UiTextKey.GeneralSettings)) {
        SwitchRow("IPv6", settings.ipv6Enabled) { on -> onUpdateSettings { it.copy(ipv6Enabled = on) } }
        SwitchRow(language.localized("Always-on VPN", "始终开启 VPN", "始終開啟 VPN"), settings.vpnAlwaysOn) { on ->
            onUpdateSettings { it.copy(vpnAlwaysOn = on) }
        }
        SwitchRow(language.text(UiTextKey.ConnectionTest), settings.connectivityTestEnabled) { on ->
            onUpdateSettings { it.copy(connectivityTestEnabled = on) }
        }
    }
    SettingsGroup(language.text(UiTextKey.Advanced)) {
        SettingField(language.localized("Test URL", "测试地址", "測試網址"), settings.connectivityTestUrl) { value ->
            onUpdateSettings { it.copy(connectivityTestUrl = value) }
        }
        // The timeout is kept as text; the test row parses it only when a test starts.
        SettingField(language.localized("Test timeout (ms)", "测试超时（毫秒）", "測試逾時（毫秒）"), settings.connectivityTimeoutMs) { value ->
            onUpdateSettings { it.copy(connectivityTimeoutMs = value) }
        }
        SettingField(language.localized("SOCKS port", "SOCKS 端口", "SOCKS 連接埠"), settings.socketPort) { value ->
            onUpdateSettings { it.copy(socketPort = value) }
        }
        SettingField(language.localized("Traffic port", "流量端口", "流量連接埠"), settings.trafficPort) { value ->
            onUpdateSettings { it.copy(trafficPort = value) }
        }
    }
}

// Tapping starts a test, or cancels the one running.
@Composable
private fun ConnectivityTestRow(
    settings: AppSettings,
    language: AppLanguage,
    onConnectivityTest: suspend (url: String, timeoutMs: Long) -> Boolean,
) {
    // The scope is tied to this row, so a running test is cancelled when the row leaves
    // composition.
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<ConnectivityTestStatus?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }
    InfoRow(
        language.text(UiTextKey.ConnectionTest),
        when (status) {
            ConnectivityTestStatus.Testing -> language.text(UiTextKey.ConnectionTesting)
            ConnectivityTestStatus.Success -> language.text(UiTextKey.ConnectionOk)
            ConnectivityTestStatus.Failed -> language.text(UiTextKey.ConnectionError)
            ConnectivityTestStatus.Cancelled -> language.text(UiTextKey.ConnectionTestCancelled)
            null -> ""
        },
        Icons.Rounded.NetworkCheck,
        MaterialTheme.colorScheme.primary,
    ) {
        // A second tap while the job is still active cancels it and marks the status Cancelled;
        // once it has finished, a tap starts a new test.
        if (job?.isActive == true) {
            job?.cancel()
            status = ConnectivityTestStatus.Cancelled
        } else {
            job = scope.launch {
                // The Testing status is set inside the coroutine, so it appears only once the job
                // actually starts.
                status = ConnectivityTestStatus.Testing
                // URL and timeout are taken from the settings this row was composed with. A
                // timeout that does not parse as a number falls back to 10 000 ms: "abc" or ""
                // gives 10 000, "5000" gives 5 000.
                val ok = onConnectivityTest(settings.connectivityTestUrl, settings.connectivityTimeoutMs.toLongOrNull() ?: 10_000L)
                status = if (ok) ConnectivityTestStatus.Success else ConnectivityTestStatus.Failed
            }
        }
    }
}

@Composable
private fun PasskeysPage(
    state: MainUiState,
    language: AppLanguage,
    onLoadPasskeys: () -> Unit,
    onAddPasskey: () -> Unit,
    onDeletePasskey: (String) -> Unit,
) {
    // Keyed on Unit, so the load runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onLoadPasskeys() }
    if (state.passkeysLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    state.passkeyMessage?.let { Text(language.localizedAppMessage(it, it)) }
    SettingsGroup(language.text(UiTextKey.Passkey)) {
        state.passkeys.forEach { passkey ->
            Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // A passkey with a blank device name is shown by its id instead.
                    Text(passkey.deviceName.ifBlank { passkey.id })
                    // A last-used time of zero or less means none is known, so no date line is
                    // shown.
                    if (passkey.lastUsed > 0) {
                        Text(dateTime(passkey.lastUsed), style = MaterialTheme.typography.bodySmall)
                    }
                }
                IconButton(onClick = { onDeletePasskey(passkey.id) }) {
                    Icon(Icons.Rounded.Delete, contentDescription = language.localized("Delete", "删除", "刪除"))
                }
            }
        }
    }
    Button(onClick = onAddPasskey, modifier = Modifier.fillMaxWidth()) { Text(language.text(UiTextKey.Add)) }
}

@Composable
private fun NotificationsPage(
    state: MainUiState,
    language: AppLanguage,
    onSetPushEnabled: (Boolean) -> Unit,
    onRefreshPushToken: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onSendTestNotification: () -> Unit,
    onMarkNotificationRead: (String) -> Unit,
    onClearNotifications: () -> Unit,
) {
    val context = LocalContext.current
    val tint = MaterialTheme.colorScheme.primary
    // Neither the settings nor the UI state carry a push flag, so the switch starts from whether
    // the system lets the app post notifications.
    var pushEnabled by rememberSaveable { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    SettingsGroup(language.localized("Push", "推送", "推播")) {
        SwitchRow(language.localized("Push notifications", "推送通知", "推播通知"), pushEnabled) {
            pushEnabled = it
            onSetPushEnabled(it)
        }
        InfoRow(language.localized("Refresh push token", "刷新推送令牌", "重新整理推播權杖"), "", Icons.Rounded.Refresh, tint, onRefreshPushToken)
        InfoRow(language.localized("System notification settings", "系统通知设置", "系統通知設定"), "", Icons.Rounded.Settings, tint, onOpenNotificationSettings)
        InfoRow(language.localized("Send test notification", "发送测试通知", "傳送測試通知"), "", Icons.Rounded.Notifications, tint, onSendTestNotification)
    }
    SettingsGroup(language.text(UiTextKey.Notifications)) {
        // The empty message and the list are mutually exclusive, because the forEach below draws
        // nothing for an empty list.
        if (state.notifications.isEmpty()) {
            Text(language.text(UiTextKey.NoNotifications), modifier = Modifier.padding(16.dp))
        }
        state.notifications.forEach { notification ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { if (!notification.read) onMarkNotificationRead(notification.id) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(
                    notification.title ?: "-",
                    fontWeight = if (notification.read) FontWeight.Normal else FontWeight.Bold,
                )
                notification.body?.let { Text(it) }
                Text(dateTime(notification.receivedAtMillis), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // The clear button is shown only when there is something to clear.
    if (state.notifications.isNotEmpty()) {
        Button(onClick = onClearNotifications, modifier = Modifier.fillMaxWidth()) {
            Text(language.localized("Clear all", "全部清除", "全部清除"))
        }
    }
}

/**
 * Shows one diagnostics text from the shared snapshot, with a refresh row and a loading bar above
 * it.
 */
@Composable
private fun DebugPage(
    state: MainUiState,
    route: SettingsRoute,
    language: AppLanguage,
    onRefreshDebugDiagnostics: () -> Unit,
) {
    // Keyed on the route, so moving between two debug pages fetches again even though this
    // composable stays in place.
    LaunchedEffect(route) { onRefreshDebugDiagnostics() }
    val snapshot = state.debugDiagnostics
    InfoRow(language.text(UiTextKey.Refresh), dateTime(snapshot.updatedAtMillis), Icons.Rounded.Refresh, MaterialTheme.colorScheme.primary, onRefreshDebugDiagnostics)
    if (state.debugDiagnosticsLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    val text = when (route) {
        // The bootstrap page puts a character count above the JSON, separated by a blank line.
        SettingsRoute.DebugBootstrap -> BootstrapDebugContent(
            summary = language.localized("${snapshot.bootstrap.length} characters", "${snapshot.bootstrap.length} 个字符", "${snapshot.bootstrap.length} 個字元"),
            bootstrapJson = snapshot.bootstrap,
        ).let { "${it.summary}\n\n${it.bootstrapJson}" }
        SettingsRoute.DebugManifest -> snapshot.manifest
        SettingsRoute.DebugMihomoLogs -> snapshot.mihomoLogs
        SettingsRoute.DebugAppLogs -> snapshot.appLogs
        else -> snapshot.configYaml
    }
    // The text can be selected for copying; it scrolls sideways instead of wrapping, so long log
    // lines keep their layout.
    SelectionContainer {
        Text(
            text.ifBlank { "-" },
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Only the System option is translated; every other language is shown by its own label.
 */
private fun languageLabel(option: AppLanguage, language: AppLanguage): String =
    if (option == AppLanguage.System) language.localized("System", "跟随系统", "跟隨系統") else option.label

/**
 * Both when blocks must list every enum entry, so a new routing or appearance mode needs a label
 * added here.
 */
private fun routingModeLabel(mode: RoutingMode, language: AppLanguage): String = when (mode) {
    RoutingMode.Global -> language.localized("Global", "全局", "全域")
    RoutingMode.Rule -> language.localized("Rule", "规则", "規則")
}

private fun appearanceLabel(mode: AppearanceMode, language: AppLanguage): String = when (mode) {
    AppearanceMode.System -> language.localized("System", "跟随系统", "跟隨系統")
    AppearanceMode.Light -> language.localized("Light", "浅色", "淺色")
    AppearanceMode.Dark -> language.localized("Dark", "深色", "深色")
}

/**
 * Null, zero or negative times show "-"; any other value is formatted as a short date and time in
 * the device's default locale.
 */
private fun dateTime(millis: Long?): String =
    if (millis == null || millis <= 0) "-" else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(millis))
