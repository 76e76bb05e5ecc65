package com.zalvifen.v2ray

import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvifen.v2ray.api.AppVersionPolicy
import com.zalvifen.v2ray.auth.AccountAuthActions
import com.zalvifen.v2ray.auth.LoginAuthActions
import com.zalvifen.v2ray.billing.InAppPurchaseManager
import kotlinx.coroutines.CoroutineScope

@Composable
private fun BoxScope.zalviFenAppScaffoldContent(
    model: MainViewModel, uiState: State<MainUiState>, loginActions: LoginAuthActions,
    purchaseManager: InAppPurchaseManager, activity: ComponentActivity?,
    scope: CoroutineScope, storePurchaseLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    resetLocalAccountData: () -> Unit,
    accountActions: AccountAuthActions,
    showSideloadUpdate: Boolean,
    updatePolicy: AppVersionPolicy,
    showStoreUpdate: Boolean,
    showEmailLogin: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    showSignOutConfirm: MutableState<Boolean>,
    dismissedSideloadVersion: MutableState<Long?>,
    dismissedStoreVersion: MutableState<Long?>,
) {
    val state = uiState.value
    // Only the signed-in Home tab drops the 20 dp outer padding. Every other screen, including
    // login and purchase, keeps it.
    val fullScreen = state.signedIn && state.screen == AppScreen.Tabs && state.activeTab == AppTab.Home
    val accountConnectBlockedMessage = accountConnectBlockedMessage(state)
    // Keyed on the message, so the model is told once per distinct message rather than on every
    // recomposition. When the message turns null the effect restarts but does nothing.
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
        // Sign-in state is checked first, so a signed-out user never sees the purchase screen or
        // the tabs, whatever screen or tab the state still holds.
        if (!state.signedIn) {
            if (showEmailLogin.value) {
                EmailLoginScreen(
                    state,
                    { closeEmailLogin(model, showEmailLogin) },
                    model::sendEmailLoginCode,
                    model::verifyEmailLoginCode,
                    model::resendEmailLoginCode,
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
                model::setPreferRmbPayment,
                model::createPurchaseOrder,
                model::consumePurchaseEvent,
            )
        } else {
            // Only the tab changes here; the screen stays Tabs, which is what the fullScreen check
            // above relies on for Home.
            when (state.activeTab) {
                AppTab.Home -> HomeScreen(
                    state,
                    { menuOpen.value = true },
                    model::toggleVpn,
                    { handleHomeConnectClick(activity, model, uiState) },
                    { handleHomeNodeSelected(model, uiState, it) },
                    { handleHomePurchaseClick(scope, model, storePurchaseLauncher, uiState) },
                )
                AppTab.User -> UserScreen(
                    state,
                    model::refreshUser,
                    model::openPurchase,
                    model::openUserBills,
                    resetLocalAccountData,
                )
                AppTab.Settings -> SettingsScreen(
                    state,
                    model::setVpnMode,
                    model::setThemePalette,
                    { model.checkAppUpdate() },
                    model::downloadAppUpdate,
                    { handleSettingsAction(activity, model, uiState) },
                    { model.requestSignOut() },
                    accountActions.onAddPasskey,
                    { model.setAppLanguage(it) },
                    { model.setPushEnabled(it) },
                    { model.refreshPushToken() },
                    model::openNotificationSettings,
                    { model.sendTestNotification() },
                    resetLocalAccountData,
                    { model.clearCache() },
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
        // Children of a Box draw in order, so these dialogs come after the screen content and
        // banner and sit above them. If several are shown at once, the store update dialog is
        // drawn last, on top.
        if (showSignOutConfirm.value) {
            SignOutConfirmDialog(
                state.appSettings.appLanguage,
                { showSignOutConfirm.value = false },
                { confirmSignOut(model, showSignOutConfirm) },
            )
        }
        if (showSideloadUpdate) {
            SideloadUpdateReadyDialog(
                state.appSettings.appLanguage,
                updatePolicy,
                { dismissedSideloadVersion.value = updatePolicy.latestVersionCode },
                {
                    // 安装器启动后结束当前任务。
                    if (model.launchAppUpdateInstaller() && activity != null) {
                        // The task is finished only when the installer launch reports success and
                        // an activity exists. A failed launch leaves the app running.
                        activity.finishAndRemoveTask()
                    }
                },
            )
        }
        if (showStoreUpdate) {
            StoreUpdateAvailableDialog(
                state.appSettings.appLanguage,
                updatePolicy,
                {
                    // Stores the offered version code as dismissed, the same way as the sideload
                    // dialog does.
                    dismissedStoreVersion.value = updatePolicy.latestVersionCode
                },
                {
                    openStoreUpdate(activity, updatePolicy)
                },
            )
        }
    }
}
