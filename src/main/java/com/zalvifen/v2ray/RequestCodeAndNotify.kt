/*
 * Requests a verification code in the current language and, only if that call returns, moves login
 * to the code step with a localized notice.
 */
package com.zalvifen.v2ray

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.requestCodeAndNotify(email: String) {
    repository.requestCode(email, currentLanguageTag())
    _uiState.update { current ->
        current.copy(
            loginStep = LoginStep.Code,
            message = localize("Verification code sent.", "验证码已发送。", "驗證碼已傳送。")
        )
    }
}
