package com.zalvifen.v2ray

import android.Manifest
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalvifen.v2ray.auth.rememberAuthActions
import com.zalvifen.v2ray.billing.InAppPurchaseManager
import com.zalvifen.v2ray.push.PushTokenManager

// Root composable: reads the UI state, keeps local state and effects, and lays out
// the scaffold with its top bar, bottom bar and content.
@Composable
fun ZalviFenApp(viewModel: MainViewModel) {
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val menuOpen = remember { mutableStateOf(false) }
    val confirmSignOut = remember { mutableStateOf(false) }
    val showEmailLogin = remember { mutableStateOf(false) }
    val promptedVersion = remember { mutableStateOf<Long?>(null) }
    val dismissedVersion = remember { mutableStateOf<Long?>(null) }
    val context = LocalContext.current
    // This is null when the context is not a ComponentActivity, and that null is passed on to the
    // auth actions and the screen content.
    val activity = context as? ComponentActivity
    val scope = rememberCoroutineScope()
    val contentScope = rememberCoroutineScope()
    // The purchase callback is built once per context, so it reads the language through this
    // holder to get the current value instead of the one in effect when the manager was created.
    val currentAppLanguage = rememberUpdatedState(uiStateOf(uiState).appSettings.appLanguage)
    // A new manager is made whenever the context changes; the DisposableEffect keyed on it
    // disposes the one it replaces.
    val inAppPurchaseManager = remember(context) {
        InAppPurchaseManager(context) { event ->
            onPurchaseEvent(scope, currentAppLanguage, viewModel, event)
        }
    }
    val state = uiStateOf(uiState)
    val requestSignIn = remember(viewModel) { { onSignInRequested(viewModel, showEmailLogin) } }
    val (actions, accountActions) = rememberAuthActions(
        state = state,
        viewModel = viewModel,
        activity = activity,
        onSignInRequested = requestSignIn,
    )
    // The result code is not checked. Whenever the launched activity returns, the VPN toggle is
    // run again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        viewModel.toggleVpn()
    }
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }.also { notifPermissionLauncher ->
        val update = uiStateOf(uiState).appUpdate
        val policy = update.policy
        // Both sides can be null. This is then true, but a null policy already fails the "apk"
        // check below.
        val versionPrompted = readPromptedVersion(promptedVersion) == policy?.latestVersionCode
        // An update is offered only when it is ready to install, the mode is "apk", and the latest
        // version code has not been prompted yet.
        val apkUpdateAvailable = update.readyToInstall &&
            policy?.updateMode == "apk" &&
            !versionPrompted
        // Runs on every sign-in change. Notification permission is asked only on API 33 and up,
        // and signing out closes any pending sign-out confirmation.
        LaunchedEffect(uiStateOf(uiState).signedIn) {
            if (uiStateOf(uiState).signedIn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (!uiStateOf(uiState).signedIn) {
                setConfirmSignOut(confirmSignOut, false)
            }
        }
        // Once signed in, the email login form is closed.
        LaunchedEffect(uiStateOf(uiState).signedIn) {
            if (uiStateOf(uiState).signedIn) {
                setShowEmailLogin(showEmailLogin, false)
            }
        }
        // 登录、登出后始终把远端设备态对齐到当前已登录用户。
        LaunchedEffect(uiStateOf(uiState).signedIn, uiStateOf(uiState).user?.uuid, uiStateOf(uiState).appSettings.appLanguage) {
            val signedInUser = uiStateOf(uiState).user
            if (!uiStateOf(uiState).signedIn || signedInUser == null) return@LaunchedEffect
            // A blank uuid falls back to the email, so the upload record is tied to whichever
            // identity is present.
            val identity = signedInUser.uuid.ifBlank { signedInUser.email }
            // With no token yet, nothing is sent. The effect runs again only when sign-in, user
            // uuid or language changes.
            val token = PushTokenManager.currentToken(context) ?: return@LaunchedEffect
            // The token is marked as uploaded only inside the registerPushToken callback, so
            // shouldUpload keeps returning true until that callback has run.
            if (PushTokenManager.shouldUpload(context, token, identity)) {
                viewModel.registerPushToken(token) {
                    PushTokenManager.markUploaded(context, token, identity)
                }
            }
        }
        // Keyed on the manager instance, so each replaced or departing manager is disposed exactly
        // once.
        DisposableEffect(inAppPurchaseManager) {
            onDispose { disposeManager(inAppPurchaseManager) }
        }
        val signOutAction = { setConfirmSignOut(confirmSignOut, true) }
        // The top bar is hidden when signed out and on the Home tab. The drawer shows open only on
        // that same Home view, even if menuOpen is still true elsewhere.
        Scaffold(
            topBar = {
                if (uiStateOf(uiState).signedIn && !(
                        uiStateOf(uiState).screen == AppScreen.Tabs &&
                            uiStateOf(uiState).activeTab == AppTab.Home
                        )
                ) {
                    WahooTopBar(
                        signedIn = true,
                        appLanguage = uiStateOf(uiState).appSettings.appLanguage,
                        title = screenTitle(uiStateOf(uiState), uiStateOf(uiState).appSettings.appLanguage),
                        showBack = uiStateOf(uiState).screen == AppScreen.Purchase ||
                            (uiStateOf(uiState).activeTab == AppTab.Settings &&
                                uiStateOf(uiState).settingsRoute != null),
                        showLogoutOnTitleTap = uiStateOf(uiState).activeTab == AppTab.User,
                        showPurchaseRestore = uiStateOf(uiState).screen == AppScreen.Purchase,
                        onNavigateBack = { onNavigateBack(viewModel, uiState) },
                        onRefresh = viewModel::refreshUserInfo,
                        onTitleAction = { onTopBarAction(scope, inAppPurchaseManager, viewModel, uiState) },
                        onSignOutRequested = signOutAction,
                    )
                }
            },
            bottomBar = {
                bottomBarContent(viewModel, uiState)
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { paddingValues ->
            WahooSlideMenuScaffold(
                drawerOpen = isMenuOpen(menuOpen) && uiStateOf(uiState).signedIn &&
                    uiStateOf(uiState).screen == AppScreen.Tabs &&
                    uiStateOf(uiState).activeTab == AppTab.Home,
                onDrawerChange = { setMenuOpen(menuOpen, it) },
                gesturesEnabled = uiStateOf(uiState).signedIn &&
                    uiStateOf(uiState).screen == AppScreen.Tabs &&
                    uiStateOf(uiState).activeTab == AppTab.Home,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                drawerContent = {
                    slideMenuDrawer(viewModel, uiState, menuOpen, this, it)
                },
            ) {
                screenContent(
                    viewModel = viewModel,
                    state = uiState,
                    actions = actions,
                    billingManager = inAppPurchaseManager,
                    activity = activity,
                    scope = contentScope,
                    permissionLauncher = permissionLauncher,
                    onSignOutRequested = signOutAction,
                    accountActions = accountActions,
                    apkUpdateAvailable = apkUpdateAvailable,
                    appUpdatePolicy = policy,
                    isHomeScreen = false,
                    showEmailLogin = showEmailLogin.value,
                    setShowEmailLogin = { setShowEmailLogin(showEmailLogin, it) },
                    isHomeMenuOpen = isMenuOpen(menuOpen),
                    setHomeMenuOpen = { setMenuOpen(menuOpen, it) },
                    confirmSignOutDialogOpen = confirmSignOut.value,
                    setConfirmSignOutDialogOpen = { setConfirmSignOut(confirmSignOut, it) },
                    promptedUpdateVersionCode = readPromptedVersion(promptedVersion),
                    setPromptedUpdateVersionCode = { promptedVersion.value = it },
                    dismissedUpdateVersionCode = dismissedVersion.value,
                    setDismissedUpdateVersionCode = { dismissedVersion.value = it },
                    boxScope = this,
                )
            }
        }
    }
}
