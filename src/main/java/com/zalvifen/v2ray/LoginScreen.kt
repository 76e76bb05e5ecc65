/*
 * Draws the signed-out screens and the sign-out confirmation, turning every tap into a callback
 * and holding only the typed e-mail address and code locally. LoginScreen offers the passkey,
 * Google and e-mail entries. EmailLoginScreen switches between the address step and the code step
 * from state.loginStep and trims input before handing it on. Both share SignInColumn, which puts
 * the title, a loading bar and the state's message above their controls.
 */
package com.zalvifen.v2ray

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The signed-out screen: passkey (when the device supports it), Google and e-mail sign-in.
 */
@Composable
internal fun LoginScreen(
    state: MainUiState,
    passkeySupported: Boolean,
    onPasskeySignIn: () -> Unit,
    onGoogleSignIn: () -> Unit,
    onEmailSignIn: () -> Unit,
) {
    val language = state.appSettings.appLanguage
    SignInColumn(state, language.localized("Sign in", "登录", "登入")) {
        // When passkeySupported is false the passkey button is left out, leaving only Google and
        // e-mail.
        if (passkeySupported) {
            Button(onClick = onPasskeySignIn, modifier = Modifier.fillMaxWidth()) {
                Text(language.text(UiTextKey.SignInWithPasskey))
            }
        }
        OutlinedButton(onClick = onGoogleSignIn, modifier = Modifier.fillMaxWidth()) {
            Text(language.text(UiTextKey.SignInWithGoogle))
        }
        OutlinedButton(onClick = onEmailSignIn, modifier = Modifier.fillMaxWidth()) {
            Text(language.localized("Sign in with e-mail", "使用邮箱登录", "使用電子郵件登入"))
        }
    }
}

/**
 * E-mail sign-in: the address step sends a code, the code step verifies it, resends it or goes
 * back to change the address. The step shown is [MainUiState.loginStep].
 */
@Composable
internal fun EmailLoginScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
    onChangeAddress: () -> Unit,
) {
    val language = state.appSettings.appLanguage
    // Seeded from the state once and kept across configuration changes. Later changes to
    // state.email or state.code do not overwrite what the user has typed.
    var email by rememberSaveable { mutableStateOf(state.email) }
    var code by rememberSaveable { mutableStateOf(state.code) }
    // System back calls onBack, the same callback as the Back button at the bottom.
    BackHandler(onBack = onBack)
    SignInColumn(state, language.text(UiTextKey.Email)) {
        // Any step other than LoginStep.Email shows the code form.
        if (state.loginStep == LoginStep.Email) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text(language.text(UiTextKey.Email)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = { onSend(email.trim()) }, modifier = Modifier.fillMaxWidth()) {
                Text(language.localized("Send code", "发送验证码", "傳送驗證碼"))
            }
        } else {
            // The prompt names state.email, the address held in the state, not the local field.
            Text(
                language.localized(
                    "Enter the code sent to ${state.email}",
                    "请输入发送到 ${state.email} 的验证码",
                    "請輸入傳送到 ${state.email} 的驗證碼",
                ),
            )
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text(language.text(UiTextKey.VerificationCode)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            // The code is trimmed the same way before onVerify, and no length or digit check is
            // made here.
            Button(onClick = { onVerify(code.trim()) }, modifier = Modifier.fillMaxWidth()) {
                Text(language.localized("Verify", "验证", "驗證"))
            }
            // onResend takes no argument, so the callback's owner decides which address gets the
            // code.
            TextButton(onClick = onResend) {
                Text(language.localized("Resend code", "重新发送", "重新傳送"))
            }
            TextButton(onClick = onChangeAddress) {
                Text(language.localized("Change e-mail", "更换邮箱", "更換電子郵件"))
            }
        }
        // Back is offered in both steps, below that step's own controls.
        TextButton(onClick = onBack) { Text(language.text(UiTextKey.Back)) }
    }
}

/**
 * Asks before signing out; dismissing or Cancel keeps the session.
 */
@Composable
internal fun SignOutConfirmDialog(
    language: AppLanguage,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Both an outside tap and Cancel call onDismiss; only the confirm button calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(language.text(UiTextKey.SignOut)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(language.text(UiTextKey.Cancel)) }
        },
        title = { Text(language.text(UiTextKey.SignOut)) },
        text = { Text(language.text(UiTextKey.SignOutConfirmMessage)) },
    )
}

// Title, progress while loading, the state's message, then the screen's controls.
@Composable
private fun SignInColumn(state: MainUiState, title: String, content: @Composable ColumnScope.() -> Unit) {
    // The column fills the screen and centres its children vertically, 12 dp apart.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        // The progress bar shows only while loading, and it does not disable the content's
        // buttons.
        if (state.loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // A null or blank message shows nothing. Otherwise the message is passed through
        // localizedAppMessage, with itself as both arguments.
        state.message?.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                state.appSettings.appLanguage.localizedAppMessage(message, message),
                color = MaterialTheme.colorScheme.secondary,
            )
        }
        // The caller's controls come last, under the title, the progress bar and the message.
        content()
    }
}
