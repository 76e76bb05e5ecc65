/*
 * Builds the app's root screen from the view model's UI state and picks what to show: the sign-in
 * screens, the purchase screen, or the Home, User and Settings tabs with their top bar, bottom bar
 * and server side menu. ZalviFenApp holds small remembered flags for the drawer, the e-mail form,
 * the sign-out dialog and the dismissed update versions. It hands these flags and the view model's
 * actions down to zalviFenAppScaffoldContent, which shows the screens and dialogs. Side effects
 * are keyed on the sign-in state: the notification permission request, the push token upload and a
 * toast for each new message. Purchase events from InAppPurchaseManager come back through
 * handlePurchaseEvent as localized messages for the view model.
 */
package com.zalvifen.v2ray

import android.Manifest
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalvifen.v2ray.api.AppVersionPolicy
import com.zalvifen.v2ray.auth.AccountAuthActions
import com.zalvifen.v2ray.auth.LoginAuthActions
import com.zalvifen.v2ray.auth.rememberAuthActions
import com.zalvifen.v2ray.billing.InAppPurchaseEvent
import com.zalvifen.v2ray.billing.InAppPurchaseManager
import com.zalvifen.v2ray.push.PushTokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Root composable: reads the UI state, keeps local state and effects, and lays out
// the scaffold with its top bar, bottom bar and content.
@Composable
fun ZalviFenApp(viewModel: MainViewModel) {
    // Collection follows the lifecycle and pauses below STARTED. The State object is passed around
    // whole and read through uiStateOf, so each read happens where the value is used and
    // subscribes that scope.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val menuOpen = remember { mutableStateOf(false) }
    val confirmSignOut = remember { mutableStateOf(false) }
    val showEmailLogin = remember { mutableStateOf(false) }
    // Latest version code whose sideload dialog was dismissed; null until the first dismissal.
    val promptedVersion = remember { mutableStateOf<Long?>(null) }
    // Same for the store update dialog; held apart so dismissing one kind of update does not hide
    // the other.
    val dismissedVersion = remember { mutableStateOf<Long?>(null) }
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    // Used for purchase events and restore; cancelled when ZalviFenApp leaves composition.
    val scope = rememberCoroutineScope()
    // A second scope, used only by the content for the VPN permission task.
    val contentScope = rememberCoroutineScope()
    // The billing callback is created once, so it reads the language through this updated state
    // and gets the current language rather than the one in effect when the callback was made.
    val currentAppLanguage = rememberUpdatedState(uiStateOf(uiState).appSettings.appLanguage)
    // Keyed on context: a new manager, and a new callback, is built only when the context changes.
    val inAppPurchaseManager = remember(context) {
        InAppPurchaseManager(context) { event ->
            handlePurchaseEvent(scope, currentAppLanguage, viewModel, event)
        }
    }
    // One snapshot of the state for rememberAuthActions; the rest of the function keeps reading
    // uiState directly.
    val state = uiStateOf(uiState)
    // Remembered on viewModel, so the same lambda instance is kept across recompositions and opens
    // the e-mail form with reset inputs.
    val requestSignIn = remember(viewModel) { { openLoginForm(viewModel, showEmailLogin) } }
    // Destructured into the login actions for the sign-in screen and the account actions used by
    // Settings.
    val (actions, accountActions) = rememberAuthActions(
        state = state,
        viewModel = viewModel,
        activity = activity,
        onEmailLoginRequested = requestSignIn,
    )
    // Launches the VPN consent intent. Whatever the result, accepted or cancelled, toggleVpn is
    // called again and the view model decides what follows.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The ActivityResult is ignored on purpose here; only the fact that the consent screen
        // returned is used.
        viewModel.toggleVpn()
    }
    // The permission result is ignored. The rest of the body sits inside also, so the launcher
    // stays in scope for the effects below.
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }.also { notifPermissionLauncher ->
        val update = uiStateOf(uiState).appUpdate
        val policy = update.policy
        // True when the dismissed code equals the latest one. For example, with 42 dismissed and a
        // latest code of 42 the dialog stays hidden, and a policy naming 43 shows it again.
        val versionPrompted = readPromptedVersion(promptedVersion) == policy?.latestVersionCode
        // The sideload dialog needs three things: a finished download, an "apk" update mode and no
        // dismissal of that version.
        val apkUpdateAvailable = update.readyToInstall &&
            policy?.updateMode == "apk" &&
            !versionPrompted
        // A store update is offered when the policy names a newer version that is not sideloaded and
        // its version code has not been dismissed yet.
        val storeUpdateAvailable = update.updateAvailable &&
            policy?.updateMode != "apk" &&
            dismissedVersion.value != policy?.latestVersionCode
        // Restarts each time signedIn flips. Sign-in asks for POST_NOTIFICATIONS, which exists
        // only from Android 13. Sign-out closes any open sign-out dialog.
        LaunchedEffect(uiStateOf(uiState).signedIn) {
            if (uiStateOf(uiState).signedIn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (!uiStateOf(uiState).signedIn) {
                setConfirmSignOut(confirmSignOut, false)
            }
        }
        // Closing the form after sign-in means a later sign-out lands on the sign-in choices, not
        // the e-mail form.
        LaunchedEffect(uiStateOf(uiState).signedIn) {
            if (uiStateOf(uiState).signedIn) {
                setLoginFormShown(showEmailLogin, false)
            }
        }
        // 登录、登出后始终把远端设备态对齐到当前已登录用户。
        LaunchedEffect(uiStateOf(uiState).signedIn, uiStateOf(uiState).user?.uuid, uiStateOf(uiState).appSettings.appLanguage) {
            val signedInUser = uiStateOf(uiState).user
            if (!uiStateOf(uiState).signedIn || signedInUser == null) return@LaunchedEffect
            // Identity is the uuid, or the e-mail when the uuid is blank.
            val identity = signedInUser.uuid.ifBlank { signedInUser.email }
            // With no token yet, nothing is uploaded, and the effect waits for its next key
            // change.
            val token = PushTokenManager.currentToken(context) ?: return@LaunchedEffect
            // shouldUpload compares the token and identity with what was last recorded.
            // markUploaded runs inside the callback given to registerPushToken, so the pair is
            // recorded only when the view model calls back.
            if (PushTokenManager.shouldUpload(context, token, identity)) {
                viewModel.registerPushToken(token) {
                    PushTokenManager.markUploaded(context, token, identity)
                }
            }
        }
        // The signed-in screens show no message line: their messages come as a toast, each taken as
        // it is set (Main.immediate), so one replaced at once by the next still shows. The sign-in
        // screen and the connect-blocked banner show theirs themselves.
        LaunchedEffect(viewModel) {
            withContext(Dispatchers.Main.immediate) {
                // Emits only when message differs from the previous one, so an unrelated state
                // change does not toast the same message twice.
                viewModel.uiState.distinctUntilChangedBy { it.message }.collect { state ->
                    val message = state.message
                    // Messages are skipped while the blocked banner is up, because the banner
                    // already shows the text.
                    if (state.signedIn && message != null && accountConnectBlockedMessage(state) == null) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // dispose of the returned object runs when the manager is replaced or when the app leaves
        // composition.
        DisposableEffect(inAppPurchaseManager) {
            PurchaseManagerDisposable(inAppPurchaseManager)
        }
        // Only opens the confirm dialog. It is also handed to the screens as
        // resetLocalAccountData, so those screens ask for the same confirmation.
        val signOutAction = { setConfirmSignOut(confirmSignOut, true) }
        // Zero content insets mean paddingValues hold only the heights of the top and bottom bars.
        Scaffold(
            topBar = {
                if (uiStateOf(uiState).signedIn && !(
                        uiStateOf(uiState).screen == AppScreen.Tabs &&
                            uiStateOf(uiState).activeTab == AppTab.Home
                        )
                ) {
                    // The top bar is hidden while signed out and on the Home tab, which is drawn
                    // full screen. Back appears on the purchase screen, or on Settings when a
                    // settings page is open.
                    WahooTopBar(
                        signedIn = true,
                        language = uiStateOf(uiState).appSettings.appLanguage,
                        title = screenTitle(uiStateOf(uiState), uiStateOf(uiState).appSettings.appLanguage),
                        canNavigateBack = uiStateOf(uiState).screen == AppScreen.Purchase ||
                            (uiStateOf(uiState).activeTab == AppTab.Settings &&
                                uiStateOf(uiState).settingsRoute != null),
                        showActions = uiStateOf(uiState).activeTab == AppTab.User,
                        showRestore = uiStateOf(uiState).screen == AppScreen.Purchase,
                        onNavigateBack = { handleBackPressed(viewModel, uiState) },
                        onRefresh = RefreshHomeReference(viewModel)::invoke,
                        onRestorePurchase = { restorePurchases(scope, inAppPurchaseManager, viewModel, uiState) },
                        onSignOut = signOutAction,
                    )
                }
            },
            bottomBar = {
                WahooBottomBar(viewModel, uiState)
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { paddingValues ->
            WahooSlideMenuScaffold(
                open = isSlideMenuOpen(menuOpen) && uiStateOf(uiState).signedIn &&
                    uiStateOf(uiState).screen == AppScreen.Tabs &&
                    uiStateOf(uiState).activeTab == AppTab.Home,
                onOpenChange = { setSlideMenuOpen(menuOpen, it) },
                enabled = uiStateOf(uiState).signedIn &&
                    uiStateOf(uiState).screen == AppScreen.Tabs &&
                    uiStateOf(uiState).activeTab == AppTab.Home,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                menu = {
                    ServerSideMenu(viewModel, uiState, menuOpen, it)
                },
            ) {
                // The drawer can only be open or dragged on the signed-in Home tab. Leaving Home
                // hides it even if menuOpen is still true.
                zalviFenAppScaffoldContent(
                    model = viewModel,
                    uiState = uiState,
                    loginActions = actions,
                    purchaseManager = inAppPurchaseManager,
                    activity = activity,
                    scope = contentScope,
                    permissionLauncher = permissionLauncher,
                    resetLocalAccountData = signOutAction,
                    accountActions = accountActions,
                    showSideloadUpdate = apkUpdateAvailable,
                    updatePolicy = policy,
                    showStoreUpdate = storeUpdateAvailable,
                    showEmailLogin = showEmailLogin,
                    menuOpen = menuOpen,
                    showSignOutConfirm = confirmSignOut,
                    // The sideload dialog's dismissal is the prompted version read above.
                    dismissedSideloadVersion = promptedVersion,
                    dismissedStoreVersion = dismissedVersion,
                )
            }
        }
    }
}

/**
 * Reads the same flag as the slide menu, because callers pass menuOpen.
 */
private fun isServerMenuOpen(state: MutableState<Boolean>) = state.value

/**
 * The server pickers close through this with menuOpen, so closing a picker also closes the slide
 * menu.
 */
private fun setServerMenuOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

private fun isSlideMenuOpen(state: MutableState<Boolean>) = state.value

private fun setSlideMenuOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

private fun isLoginFormShown(state: MutableState<Boolean>) = state.value

private fun setLoginFormShown(state: MutableState<Boolean>, isShown: Boolean) {
    state.value = isShown
}

private fun tunnelStartedAt(state: MutableState<Long?>) = state.value

private fun tunnelElapsed(state: MutableState<Long?>) = state.value

/**
 * Reading .value inside a composable subscribes that scope to later state changes.
 */
private fun uiStateOf(state: State<MainUiState>) = state.value

private fun appLanguage(state: State<AppLanguage>) = state.value

private fun readPromptedVersion(state: MutableState<Long?>) = state.value

private fun setConfirmSignOut(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

/** Closes the sign-out dialog and signs out. */
private fun confirmSignOut(model: MainViewModel, state: MutableState<Boolean>) {
    // The dialog flag is cleared first, so the dialog is gone even while the sign-out request is
    // still running.
    setConfirmSignOut(state, false)
    model.requestSignOut()
}

/** Back from the e-mail form to the sign-in choices, clearing what was typed. */
private fun closeEmailLogin(model: MainViewModel, state: MutableState<Boolean>) {
    setLoginFormShown(state, false)
    model.resetLoginInputs()
}

/** The top bar's title: the purchase screen, the open settings page, or the tab. */
private fun screenTitle(state: MainUiState, language: AppLanguage): String = language.text(
    when {
        // Purchase is checked first, so it wins over any active tab. On Settings an open page
        // gives its own title, and the plain Settings title is the fallback.
        state.screen == AppScreen.Purchase -> UiTextKey.Subscription
        state.activeTab == AppTab.Settings -> state.settingsRoute?.textKey ?: UiTextKey.Settings
        state.activeTab == AppTab.User -> UiTextKey.User
        else -> UiTextKey.Home
    },
)

/**
 * Turns a billing event into a localized message. A Failed event keeps its own message, which is
 * not localized.
 */
private fun handlePurchaseEvent(
    scope: CoroutineScope,
    state: State<AppLanguage>,
    model: MainViewModel,
    event: InAppPurchaseEvent
) {
    val message = when (event) {
        // The language is read when the event arrives, through the updated state captured in
        // ZalviFenApp.
        InAppPurchaseEvent.Canceled -> appLanguage(state).localized(
            "Purchase canceled.",
            "购买已取消。",
            "購買已取消。"
        )
        InAppPurchaseEvent.Pending -> appLanguage(state).localized(
            "Purchase pending. We will update your account after Google confirms payment.",
            "购买处理中。Google 确认付款后会更新你的账户。",
            "購買處理中。Google 確認付款後會更新你的帳戶。"
        )
        is InAppPurchaseEvent.Received -> appLanguage(state).localized(
            "Purchase received. We are confirming your service.",
            "已收到购买信息，正在确认服务。",
            "已收到購買資訊，正在確認服務。"
        )
        is InAppPurchaseEvent.Failed -> event.message
    }
    // Runs in the composable's scope, so the call is cancelled if the app leaves composition
    // first.
    scope.launch {
        model.onPurchaseEvent(event, message)
    }
}

/**
 * Inputs are reset both when the form opens and when it closes, so the form never starts with old
 * text.
 */
private fun openLoginForm(model: MainViewModel, state: MutableState<Boolean>) {
    setLoginFormShown(state, true)
    model.resetLoginInputs()
}

/**
 * The back button only shows on the purchase screen or an open settings page. Everything other
 * than purchase therefore closes the settings page.
 */
private fun handleBackPressed(model: MainViewModel, state: State<MainUiState>) {
    if (uiStateOf(state).screen == AppScreen.Purchase) {
        model.closePurchase()
    } else {
        model.closeSettingsRoute()
    }
}

private fun restorePurchases(
    scope: CoroutineScope,
    manager: InAppPurchaseManager,
    model: MainViewModel,
    state: State<MainUiState>
) {
    // The state is read when the coroutine runs, not when the button was pressed.
    scope.launch {
        model.restorePurchases(manager, uiStateOf(state))
    }
}

// The tab bar is only shown on the signed-in tab screen.
@Composable
private fun WahooBottomBar(
    model: MainViewModel,
    state: State<MainUiState>
) {
    if (uiStateOf(state).signedIn && uiStateOf(state).screen == AppScreen.Tabs) {
        val tab = uiStateOf(state).activeTab
        val language = uiStateOf(state).appSettings.appLanguage
        // Remembered on model so the bottom bar gets a stable callback across recompositions.
        val onSelectTab = remember(model) { SelectTabReference(model)::invoke }
        WahooBottomBar(tab, language, onSelectTab)
    }
}

/**
 * Places the menu at the drawer's right edge and builds its callbacks from the current state
 * holder.
 */
@Composable
private fun BoxScope.ServerSideMenu(
    model: MainViewModel,
    state: State<MainUiState>,
    menuOpen: MutableState<Boolean>,
    menuWidth: Dp
) {
    // Closing and leaving the menu both close it through the drawer's own state.
    val closeMenu = remember(menuOpen) { { setSlideMenuOpen(menuOpen, false) } }
    // Keyed on state and model. The lambda reads uiStateOf only when a node is chosen, so it sees
    // the state at selection time.
    val selectAutoNode = remember(state, model) {
        { nodeId: Int ->
            selectServerForMenu(model, state, menuOpen, nodeId)
        }
    }
    val selectAvailableNode = remember(state, model) {
        { nodeId: Int ->
            selectAvailableServerForMenu(model, state, menuOpen, nodeId)
        }
    }
    ServerSideMenu(
        state = uiStateOf(state),
        width = menuWidth,
        onClose = closeMenu,
        onRequestExit = closeMenu,
        onSelectNode = selectAutoNode,
        onSelectAvailableNode = selectAvailableNode,
        modifier = Modifier.align(Alignment.CenterEnd)
    )
}

/**
 * Hands the node id, the current state snapshot, the select and open-purchase references, and a
 * close callback to onSelectAvailableServer.
 */
private fun selectServerForMenu(
    model: MainViewModel,
    state: State<MainUiState>,
    menuOpen: MutableState<Boolean>,
    nodeId: Int
) {
    // The dismiss callback passed here closes the server menu through menuOpen.
    onSelectAvailableServer(
        nodeId,
        uiStateOf(state),
        SelectNodeReference(model)::invoke,
        OpenPurchaseReference(model)::invoke,
        onClosePicker = { setServerMenuOpen(menuOpen, false) }
    )
}

/**
 * Same as selectServerForMenu, for the servers other than auto-select.
 */
private fun selectAvailableServerForMenu(
    model: MainViewModel,
    state: State<MainUiState>,
    menuOpen: MutableState<Boolean>,
    nodeId: Int
) {
    // Differs from selectServerForMenu only in the select and open-purchase references it passes.
    onSelectAvailableServer(
        nodeId,
        uiStateOf(state),
        SelectAvailableNodeReference(model)::invoke,
        AvailableNodeOpenPurchaseReference(model)::invoke,
        onClosePicker = { setServerMenuOpen(menuOpen, false) }
    )
}

/**
 * Chooses the screen from the state, then layers the blocked banner and the dialogs over it.
 */
@Composable
private fun BoxScope.zalviFenAppScaffoldContent(
    model: MainViewModel, uiState: State<MainUiState>, loginActions: LoginAuthActions,
    purchaseManager: InAppPurchaseManager, activity: ComponentActivity?,
    scope: CoroutineScope, permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    resetLocalAccountData: () -> Unit,
    accountActions: AccountAuthActions,
    showSideloadUpdate: Boolean,
    updatePolicy: AppVersionPolicy?,
    showStoreUpdate: Boolean,
    showEmailLogin: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    showSignOutConfirm: MutableState<Boolean>,
    dismissedSideloadVersion: MutableState<Long?>,
    dismissedStoreVersion: MutableState<Long?>,
) {
    val state = uiState.value
    // Only the signed-in Home tab is drawn edge to edge. Every other screen gets 20dp padding.
    val fullScreen = state.signedIn && state.screen == AppScreen.Tabs && state.activeTab == AppTab.Home
    val accountConnectBlockedMessage = accountConnectBlockedMessage(state)
    // One tester (and its VPN network callback) while the app is shown, not one per visit to Settings.
    val connectivityTester = remember(model) { ConnectivityTester(model.appContext) }
    // Reports each new non-null blocked message to the view model once. A null message does
    // nothing.
    LaunchedEffect(accountConnectBlockedMessage) {
        if (accountConnectBlockedMessage != null) {
            model.onAccountConnectBlocked(accountConnectBlockedMessage)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(if (fullScreen) Modifier else Modifier.padding(20.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Order of checks: signed out gives the sign-in screens, then the purchase screen, then
        // the active tab.
        if (!state.signedIn) {
            if (showEmailLogin.value) {
                EmailLoginScreen(
                    state,
                    { closeEmailLogin(model, showEmailLogin) },
                    { email -> UpdateEmailRef(model)(email); RequestCodeRef(model)() },
                    { code -> UpdateCodeRef(model)(code); VerifyRef(model)() },
                    RequestCodeRef(model),
                    { model.changeEmailLoginAddress() },
                )
            } else {
                LoginScreen(
                    state,
                    loginActions.passkeySupported,
                    loginActions.onPasskeySignIn,
                    loginActions.onGoogleSignIn,
                    loginActions.onEmailSignIn,
                )
            }
        } else if (state.screen == AppScreen.Purchase) {
            InAppPurchaseScreen(
                state.user,
                state.appSettings.appLanguage,
                purchaseManager,
                activity,
                state.purchaseEvent,
                state.preferRmbPayment,
                RmbPaymentPlansRef(model),
                CreateAlphaPayCheckoutRef(model),
                ShowLoginMessageRef(model),
            )
        } else {
            when (state.activeTab) {
                AppTab.Home -> HomeScreen(
                    state,
                    { menuOpen.value = true },
                    model::toggleVpn,
                    { scope.launch { VpnPermissionTask(model, permissionLauncher, uiState).run() } },
                    { onSelectAvailableServer(it, uiState.value, HomeSelectNodeReference(model)::invoke, HomeSelectNodeOpenPurchaseReference(model)::invoke) {} },
                    HomeOpenPurchaseReference(model)::invoke,
                    { model.refreshLatency("") },
                )
                AppTab.User -> UserScreen(
                    state,
                    UserRefreshHomeReference(model)::invoke,
                    UserOpenPurchaseReference(model)::invoke,
                    // The bills are the Google Play subscriptions and payments of the account.
                    { openGooglePlaySubscription(model.appContext, null) },
                    resetLocalAccountData,
                )
                AppTab.Settings -> SettingsScreen(
                    state,
                    model::setVpnMode,
                    model::setThemePalette,
                    { model.checkAppUpdate() },
                    DownloadAppUpdateRef(model),
                    { handleAppUpdateAction(activity, uiState.value.appUpdate.policy, InstallAppUpdateRef(model)) },
                    { model.requestSignOut() },
                    accountActions.onAddPasskey,
                    { model.setAppLanguage(it) },
                    { model.setPushEnabled(it) },
                    { model.refreshPushToken() },
                    model::openNotificationSettings,
                    { model.sendTestNotification() },
                    resetLocalAccountData,
                    { model.clearCache() },
                    OpenSettingsRef(model),
                    model::closeSettingsRoute,
                    UpdateSettingsRef(model),
                    LoadPasskeysRef(model),
                    DeletePasskeyRef(model),
                    MarkNotificationReadRef(model),
                    ClearNotificationsRef(model),
                    ResetConfigRef(model),
                    RefreshDebugDiagnosticsRef(model),
                    DeleteAccountRef(model),
                    connectivityTester::test,
                )
            }
        }
        // 盖在所有屏幕（含登录页）之上。
        accountConnectBlockedMessage?.let { message ->
            AccountConnectBlockedBanner(
                message,
                { model.clearMessage(message) },
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
        // Drawn after the screens and the banner inside the Box, so the dialog sits on top.
        if (showSignOutConfirm.value) {
            SignOutConfirmDialog(
                state.appSettings.appLanguage,
                { showSignOutConfirm.value = false },
                { confirmSignOut(model, showSignOutConfirm) },
            )
        }
        // Dismissal stores the latest code in promptedVersion. That makes versionPrompted true in
        // ZalviFenApp until a policy names a different code.
        if (showSideloadUpdate && updatePolicy != null) {
            SideloadUpdateReadyDialog(
                state.appSettings.appLanguage,
                updatePolicy,
                { dismissedSideloadVersion.value = updatePolicy.latestVersionCode },
                {
                    // 安装器启动后结束当前任务。
                    if (model.launchAppUpdateInstaller() && activity != null) {
                        // The task ends only when the installer launch returns true and an
                        // activity is at hand. Otherwise the app stays open.
                        activity.finishAndRemoveTask()
                    }
                },
            )
        }
        // Shown from the store flag computed in ZalviFenApp; a null policy shows nothing.
        if (showStoreUpdate && updatePolicy != null) {
            StoreUpdateAvailableDialog(
                state.appSettings.appLanguage,
                updatePolicy,
                {
                    // Later hides this exact version. For example, dismissing 57 keeps the dialog
                    // hidden until the policy names 58.
                    dismissedStoreVersion.value = updatePolicy.latestVersionCode
                },
                {
                    openStoreUpdate(activity, updatePolicy)
                },
            )
        }
    }
}

/**
 * Confirm button of the store dialog, with a label in the chosen language.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun openStoreButton(onClick: () -> Unit, language: AppLanguage) {
    TextButton(onClick = onClick) {
        Text(language.localized("Open Store", "打开商店", "開啟商店"))
    }
}

/**
 * Dismiss button of the store dialog.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun laterButton(onClick: () -> Unit, language: AppLanguage) {
    TextButton(onClick = onClick) {
        Text(language.localized("Later", "稍后", "稍後"))
    }
}

/**
 * The back icon shows only when canNavigateBack is true. Restore and sign-out appear in the
 * actions slot under their own flags.
 */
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
    CenterAlignedTopAppBar(
        title = {
            Text(text = title, fontWeight = FontWeight.SemiBold)
        },
        navigationIcon = {
            if (canNavigateBack) {
                IconButton(onClick = onNavigateBack) {
                    Icon(Icons.Rounded.ArrowBack, contentDescription = null)
                }
            }
        },
        actions = {
            if (showRestore) {
                // Offered only when showRestore is set, which ZalviFenApp does on the purchase
                // screen.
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

/**
 * Three fixed items in the order Home, User, Settings. An item is selected when it equals tab, and
 * a tap passes its tab to onSelect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WahooBottomBar(tab: AppTab, language: AppLanguage, onSelect: (AppTab) -> Unit) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        WahooBottomBarItem(
            selected = tab == AppTab.Home,
            onClick = { onSelect(AppTab.Home) },
            icon = { color -> Icon(Icons.Rounded.VpnKey, contentDescription = null, tint = color) },
            label = language.text(UiTextKey.Home)
        )
        WahooBottomBarItem(
            selected = tab == AppTab.User,
            onClick = { onSelect(AppTab.User) },
            icon = { color -> Icon(Icons.Rounded.Person, contentDescription = null, tint = color) },
            label = language.text(UiTextKey.User)
        )
        WahooBottomBarItem(
            selected = tab == AppTab.Settings,
            onClick = { onSelect(AppTab.Settings) },
            icon = { color -> Icon(Icons.Rounded.Settings, contentDescription = null, tint = color) },
            label = language.text(UiTextKey.Settings)
        )
    }
}

@Composable
private fun SideloadUpdateReadyDialog(
    language: AppLanguage,
    policy: AppVersionPolicy,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Fall back to the version code when the version name is blank.
    val version = policy.latestVersionName?.takeIf { it.isNotBlank() } ?: policy.latestVersionCode.toString()
    // Tapping outside and Cancel both call onDismiss, so either one records the version as
    // dismissed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(language.localized("Update Now", "立即更新", "立即更新"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(language.text(UiTextKey.Cancel))
            }
        },
        title = { Text(language.localized("Update ready", "更新已准备好", "更新已準備好")) },
        text = {
            Text(
                language.localized(
                    "Wahoo VPN $version has downloaded in the background. Update now?",
                    "Wahoo VPN $version 已在后台下载完成。是否立即更新？",
                    "Wahoo VPN $version 已在背景下載完成。是否立即更新？",
                ),
            )
        },
    )
}

@Composable
private fun StoreUpdateAvailableDialog(
    language: AppLanguage,
    policy: AppVersionPolicy,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Fall back to the version code when the version name is blank.
    val version = policy.latestVersionName?.takeIf { it.isNotBlank() } ?: policy.latestVersionCode.toString()
    // As in the sideload dialog, tapping outside and Later both record the dismissal.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { openStoreButton(onConfirm, language) },
        dismissButton = { laterButton(onDismiss, language) },
        title = { Text(language.localized("Update available", "有新版本可用", "有新版本可用")) },
        text = {
            Text(
                language.localized(
                    "Wahoo VPN $version is available on Google Play. Go to the store to update.",
                    "Wahoo VPN $version 已在 Google Play 发布。请前往商店更新。",
                    "Wahoo VPN $version 已在 Google Play 發布。請前往商店更新。",
                ),
            )
        },
    )
}
