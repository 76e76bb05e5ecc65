package com.zalvifen.v2ray

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.zalvifen.v2ray.billing.InAppPurchaseEvent
import com.zalvifen.v2ray.billing.InAppPurchaseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isServerMenuOpen(state: MutableState<Boolean>) = state.value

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

private fun handlePurchaseEvent(
    scope: CoroutineScope,
    state: State<AppLanguage>,
    model: MainViewModel,
    event: InAppPurchaseEvent
) {
    // Only the Failed case shows its own message unchanged; every other event gets fixed text in
    // the current app language.
    val message = when (event) {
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
    // The message is built with the language at the moment of the event, before the coroutine
    // runs.
    scope.launch {
        model.onPurchaseEvent(event, message)
    }
}

private fun openLoginForm(model: MainViewModel, state: MutableState<Boolean>) {
    // Shows the form, then clears the login inputs.
    setLoginFormShown(state, true)
    model.resetLoginInputs()
}

/**
 * Back on the purchase screen closes only the purchase; on every other screen it closes the
 * settings route.
 */
private fun handleBackPressed(model: MainViewModel, state: State<MainUiState>) {
    if (uiState(state).screen == AppScreen.Purchase) {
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
    scope.launch {
        // Passes the UI state as it is when the coroutine starts.
        model.restorePurchases(manager, uiState(state))
    }
}

// The tab bar is only shown on the signed-in tab screen.
@Composable
private fun WahooBottomBar(
    model: MainViewModel,
    state: State<MainUiState>
) {
    if (uiState(state).signedIn && uiState(state).screen == AppScreen.Tabs) {
        val tab = uiState(state).activeTab
        val language = uiState(state).appSettings.appLanguage
        // Remembered per model so the same function reference is passed on each recomposition.
        val function = remember(model) { model::selectTab }
        WahooBottomBar(tab, language, function)
    }
}

@Composable
private fun BoxScope.ServerSideMenu(
    model: MainViewModel,
    state: State<MainUiState>,
    state1: MutableState<Boolean>,
    dp: Dp
) {
    val state2 = uiState(state)
    val function = remember(model) { model::closeSlideMenu }
    val function1 = remember(model) { model::onSlideMenuRequest }
    val modifier3 = Modifier.align(Alignment.CenterEnd)
    // Keyed on state and model, so the same lambda is kept across recompositions; the UI state is
    // read when a node is picked, not when the lambda is made.
    val function3 = remember(state, model) {
        function2@{ nodeId: Int ->
            selectServerForMenu(model, state, state1, nodeId)
            return@function2
        }
    }
    val function4 = remember(state, model) {
        function5@{ nodeId: Int ->
            selectServerForMenuAlt(model, state, state1, nodeId)
            return@function5
        }
    }
    ServerSideMenu(
        state = state2,
        width = dp,
        onClose = function,
        onRequestExit = function1,
        onSelectNode = function3,
        onSelectAvailableNode = function4,
        modifier = modifier3
    )
}

private fun selectServerForMenu(
    model: MainViewModel,
    state: State<MainUiState>,
    state1: MutableState<Boolean>,
    nodeId: Int
) {
    // The dismiss callback passed here closes the server menu through state1.
    onSelectAvailableServer(
        nodeId,
        uiState(state),
        model::selectNode,
        model::openPurchase,
        onDismiss = { setServerMenuOpen(state1, false) }
    )
}

/**
 * Same as selectServerForMenu but routes through the menu variants of node selection and purchase
 * opening.
 */
private fun selectServerForMenuAlt(
    model: MainViewModel,
    state: State<MainUiState>,
    state1: MutableState<Boolean>,
    nodeId: Int
) {
    onSelectAvailableServer(
        nodeId,
        uiState(state),
        model::selectNodeFromMenu,
        model::openPurchaseFromMenu,
        onDismiss = { setServerMenuOpen(state1, false) }
    )
}
