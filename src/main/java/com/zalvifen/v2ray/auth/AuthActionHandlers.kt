/*
 * Builds the click handlers for the login screen and the account screen, and returns them as a
 * pair. Each handler starts a coroutine in the composition's scope. It runs a credential helper
 * with the shared CredentialManager and sends the result to a MainViewModel method. Failures
 * become localized messages through showLoginMessage. Both passkey paths share the
 * passkeySupported flag, so an unsupported result from either path hides passkey sign-in on the
 * next recomposition.
 */
package com.zalvifen.v2ray.auth

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.credentials.CredentialManager
import com.zalvifen.v2ray.MainUiState
import com.zalvifen.v2ray.MainViewModel
import com.zalvifen.v2ray.UiTextKey
import com.zalvifen.v2ray.localized
import com.zalvifen.v2ray.localizedAppMessage
import com.zalvifen.v2ray.text
import kotlinx.coroutines.launch

@Composable
internal fun rememberAuthActions(
    state: MainUiState,
    viewModel: MainViewModel,
    activity: ComponentActivity?,
    onEmailLoginRequested: () -> Unit
): Pair<LoginAuthActions, AccountAuthActions> {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so recompositions reuse one CredentialManager until the context changes.
    val credentialManager = remember(context) { CredentialManager.create(context) }
    // Seeded from isPasskeySupported once per context. The onUnsupported callbacks below set it to
    // false, which triggers recomposition and yields a LoginAuthActions with passkeySupported
    // false.
    var passkeySupported by remember(context) { mutableStateOf(isPasskeySupported(context)) }
    // The coroutines can finish after later recompositions. Reading through this delegate picks
    // the app language current when a message is shown, not the language at launch.
    val currentUiState by rememberUpdatedState(newValue = state)

    val passkeyLoginAction: () -> Unit = {
        scope.launch {
            requestPasskeyCredential(
                credentialManager = credentialManager,
                activity = activity,
                getOptions = viewModel::requestPasskeyOptions,
                onResponse = viewModel::signInWithPasskey,
                onUnsupported = {
                    passkeySupported = false
                    viewModel.showLoginMessage(
                        currentUiState.appSettings.appLanguage.localized(
                            "Passkey is not available on this device.",
                            "此设备暂不支持通行密钥。",
                            "此裝置暫不支援通行密鑰。"
                        )
                    )
                },
                onError = { message ->
                    viewModel.showLoginMessage(
                        currentUiState.appSettings.appLanguage.localizedAppMessage(
                            message,
                            "Passkey sign-in failed.",
                            "通行密钥登录失败。",
                            "通行密鑰登入失敗。"
                        )
                    )
                }
            )
        }
    }

    val googleLoginAction: () -> Unit = {
        scope.launch {
            // The opening message is shown before requestGoogleCredential is called, so the user
            // gets feedback while the request is pending.
            viewModel.showLoginMessage(currentUiState.appSettings.appLanguage.text(UiTextKey.GoogleSignInOpening))
            requestGoogleCredential(
                credentialManager = credentialManager,
                activity = activity,
                language = currentUiState.appSettings.appLanguage,
                onToken = viewModel::signInWithGoogle,
                onError = viewModel::showLoginMessage
            )
        }
    }

    val accountPasskeyRegistrationAction: () -> Unit = {
        scope.launch {
            createPasskeyCredential(
                credentialManager = credentialManager,
                activity = activity,
                getOptions = viewModel::requestPasskeyRegistrationOptions,
                onResponse = viewModel::registerPasskey,
                onUnsupported = {
                    passkeySupported = false
                    viewModel.showLoginMessage(
                        currentUiState.appSettings.appLanguage.localized(
                            "Passkey is not available on this device.",
                            "此设备暂不支持通行密钥。",
                            "此裝置暫不支援通行密鑰。"
                        )
                    )
                },
                onError = { message ->
                    viewModel.showLoginMessage(
                        currentUiState.appSettings.appLanguage.localizedAppMessage(
                            message,
                            "Passkey registration failed.",
                            "通行密钥添加失败。",
                            "通行密鑰新增失敗。"
                        )
                    )
                }
            )
        }
    }

    // Rebuilt on every composition, so passkeySupported always carries the current value of the
    // remembered state.
    val loginAuthActions = LoginAuthActions(
        passkeySupported = passkeySupported,
        onPasskeySignIn = passkeyLoginAction,
        onGoogleSignIn = googleLoginAction,
        onEmailSignIn = onEmailLoginRequested
    )
    val accountAuthActions = AccountAuthActions(
        onAddPasskey = accountPasskeyRegistrationAction
    )
    // The pair holds the login actions first and the account actions second, and callers must
    // destructure it in that order.
    return loginAuthActions to accountAuthActions
}
