/*
 * Turns a UiTextKey or a set of inline strings into display text for an AppLanguage. text looks
 * the key up in one of three private tables (English, Simplified Chinese, Traditional Chinese),
 * and localized picks among strings the caller passes in. AppLanguage.System is never stored as a
 * result: it is resolved on every call from the JVM default locale through appLanguageFromTag, so
 * a locale change shows up on the next lookup. Each table is an exhaustive when expression with no
 * else branch, so a new UiTextKey does not compile until all three tables have an entry for it.
 */
package com.zalvifen.v2ray

import java.util.Locale

/**
 * Picks a table by the receiver language. The System branch recurses once. systemAppLanguage can
 * only return English, SimplifiedChinese or TraditionalChinese, so the second call always lands in
 * a concrete table and cannot loop.
 */
fun AppLanguage.text(key: UiTextKey): String =
    when (this) {
        AppLanguage.English -> en(key)
        AppLanguage.SimplifiedChinese -> zhHans(key)
        AppLanguage.TraditionalChinese -> zhHant(key)
        // Re-dispatches with the language derived from the current default locale, e.g. a zh-TW
        // device ends in zhHant(key).
        AppLanguage.System -> systemAppLanguage().text(key)
    }

/**
 * Works like text but for strings that have no UiTextKey. zhHant defaults to zhHans, so a caller
 * that supplies only two strings shows the Simplified text to Traditional Chinese users.
 */
fun AppLanguage.localized(en: String, zhHans: String, zhHant: String = zhHans): String =
    when (this) {
        AppLanguage.English -> en
        AppLanguage.SimplifiedChinese -> zhHans
        AppLanguage.TraditionalChinese -> zhHant
        // Passes all three strings through unchanged, so the defaulted zhHant from the outer call
        // is kept rather than recomputed.
        AppLanguage.System -> systemAppLanguage().localized(en, zhHans, zhHant)
    }

/**
 * Collapses System into the concrete language the device currently maps to. The result is always
 * one of the three explicit values, which lets callers compare or display the language actually in
 * use.
 */
fun AppLanguage.effectiveLanguage(): AppLanguage =
    if (this == AppLanguage.System) systemAppLanguage() else this

/**
 * Reads Locale.getDefault() on each call with no caching. toLanguageTag yields a BCP 47 tag such
 * as "zh-Hant-TW", "zh-CN" or "en-US".
 */
private fun systemAppLanguage(): AppLanguage =
    appLanguageFromTag(Locale.getDefault().toLanguageTag())

/**
 * Maps a language tag onto the three supported languages by prefix matching, and falls back to
 * English for anything unmatched, including null and "". Examples: "zh-Hant-TW" becomes
 * "zh-hant-tw" and is Traditional; "zh-HK" is Traditional; "zh-Hans-HK" becomes "zh-hans-hk",
 * which matches neither zh-hk nor zh-hant, so it is Simplified; "fr-FR" is English.
 */
fun appLanguageFromTag(languageTag: String?): AppLanguage {
    // A null tag becomes "" and falls through to English. Kotlin's lowercase() uses the root
    // locale, so the prefixes match the same way whatever the default locale is.
    val normalized = languageTag.orEmpty().lowercase()
    return when {
        // The Traditional prefixes must be tested before the bare "zh" branch, because every one
        // of them also starts with "zh". Swapping the order would send "zh-tw" to Simplified.
        normalized.startsWith("zh-tw") ||
            normalized.startsWith("zh-hk") ||
            normalized.startsWith("zh-hant") -> AppLanguage.TraditionalChinese
        // Catches every other tag that begins with "zh", such as "zh-cn", "zh-sg" and "zh-mo",
        // after the Traditional checks have failed.
        normalized.startsWith("zh") -> AppLanguage.SimplifiedChinese
        else -> AppLanguage.English
    }
}

/**
 * The English table, which English and unmatched system locales use. Several keys share wording
 * with nearby keys, e.g. Settings vs Setting, and AppLogs vs Logs. Changing one entry does not
 * change the others.
 */
private fun en(key: UiTextKey): String =
    when (key) {
        UiTextKey.Account -> "Account"
        UiTextKey.Add -> "Add"
        UiTextKey.Advanced -> "Advanced"
        UiTextKey.Appearance -> "Appearance"
        UiTextKey.AppLogs -> "App Log"
        UiTextKey.AppInfo -> "App Info"
        UiTextKey.AboutUs -> "About Us"
        UiTextKey.Back -> "Back"
        UiTextKey.Bootstrap -> "Bootstrap"
        UiTextKey.Cancel -> "Cancel"
        UiTextKey.ChooseServer -> "Choose server"
        UiTextKey.ClosingTunnel -> "Closing secure tunnel"
        UiTextKey.ConfigYaml -> "Config YAML"
        UiTextKey.Connected -> "Connected"
        UiTextKey.Connecting -> "Connecting"
        // ConnectionError and ConnectionOk are short status labels. ConnectionFailed is the longer
        // phrase, and the labels are not derived from it.
        UiTextKey.ConnectionError -> "Connection NOK"
        UiTextKey.ConnectionFailed -> "Connection failed"
        UiTextKey.ConnectionOk -> "Connection OK"
        UiTextKey.ConnectionTest -> "Connection Test"
        UiTextKey.ConnectionTestCancelled -> "Test Cancelled"
        UiTextKey.ConnectionTesting -> "Testing..."
        UiTextKey.ConnectionHealthGood -> "Line quality: Good"
        UiTextKey.ConnectionHealthDegraded -> "Line quality: Degraded"
        UiTextKey.ConnectionHealthChecking -> "Line quality: Checking"
        UiTextKey.DeleteAccount -> "Delete Account"
        UiTextKey.Diagnostics -> "Diagnostics"
        UiTextKey.Disconnected -> "Disconnected"
        UiTextKey.Dns -> "DNS"
        UiTextKey.Email -> "Email"
        UiTextKey.Expiration -> "Expiration"
        UiTextKey.GeneralAndSecurity -> "General & Security"
        UiTextKey.GeneralSettings -> "General Settings"
        // The text points the user at the app's OAuth package and SHA registration instead of
        // treating this as a plain user cancel. Keep the three tables aligned if this wording
        // changes.
        UiTextKey.GoogleSignInCanceled -> "Google sign-in did not complete. Check the Android OAuth package and SHA registration."
        UiTextKey.GoogleSignInFailed -> "Google sign-in failed."
        UiTextKey.GoogleSignInNoAccount -> "No Google account is available on this device."
        UiTextKey.GoogleSignInNotAvailable -> "Google sign-in is not available on this device."
        UiTextKey.GoogleSignInOpening -> "Opening Google sign-in..."
        UiTextKey.Home -> "Home"
        UiTextKey.Language -> "Language"
        UiTextKey.LogLevel -> "Log Level"
        UiTextKey.Logs -> "Log"
        UiTextKey.ManualSync -> "Manual sync"
        UiTextKey.Manifest -> "Manifest"
        UiTextKey.MihomoLogs -> "Mihomo Log"
        UiTextKey.Notifications -> "Notifications"
        UiTextKey.NoNotifications -> "No notifications"
        UiTextKey.Passkey -> "Passkey"
        UiTextKey.PreparingTunnel -> "Preparing secure tunnel"
        UiTextKey.Refresh -> "Refresh"
        UiTextKey.RefreshFileInfo -> "Refresh File Info"
        UiTextKey.Referral -> "Referral"
        UiTextKey.RoutingAndNetwork -> "Routing & Network"
        UiTextKey.RoutingMode -> "Routing Mode"
        UiTextKey.RoutingRules -> "Routing Rules"
        UiTextKey.Server -> "Server"
        UiTextKey.Settings -> "Settings"
        UiTextKey.Setting -> "Setting"
        UiTextKey.SignInWithGoogle -> "Sign in with Google"
        UiTextKey.SignInWithPasskey -> "Sign in with passkey"
        UiTextKey.SignOut -> "Sign Out"
        UiTextKey.SignOutConfirmMessage -> "Sign out of this account?"
        UiTextKey.Status -> "Status"
        UiTextKey.Subscription -> "Subscription"
        UiTextKey.Sync -> "Sync"
        UiTextKey.Syncing -> "Syncing"
        UiTextKey.TapToConnect -> "Tap to connect"
        UiTextKey.TapToDisconnect -> "Tap to disconnect"
        UiTextKey.User -> "User"
        UiTextKey.VerificationCode -> "Verification code"
        UiTextKey.Version -> "Version"
        UiTextKey.V2RayConfiguration -> "V2Ray Configuration"
    }

/**
 * The Simplified Chinese table, with the same keys as the English one. Settings and Setting
 * resolve to the same string, as do Account and User. Some entries keep Latin text (Bootstrap,
 * Config YAML, DNS, and the product names inside strings) in every language.
 */
private fun zhHans(key: UiTextKey): String =
    when (key) {
        UiTextKey.Account -> "账户"
        UiTextKey.Add -> "添加"
        UiTextKey.Advanced -> "高级"
        UiTextKey.Appearance -> "外观"
        UiTextKey.AppLogs -> "App 日志"
        UiTextKey.AppInfo -> "应用信息"
        UiTextKey.AboutUs -> "关于我们"
        UiTextKey.Back -> "返回"
        // This value is identical in all three tables, so editing it here alone makes the
        // languages diverge.
        UiTextKey.Bootstrap -> "Bootstrap"
        UiTextKey.Cancel -> "取消"
        UiTextKey.ChooseServer -> "选择服务器"
        UiTextKey.ClosingTunnel -> "正在关闭安全隧道"
        UiTextKey.ConfigYaml -> "Config YAML"
        UiTextKey.Connected -> "已连接"
        UiTextKey.Connecting -> "正在连接"
        UiTextKey.ConnectionError -> "连接错误"
        UiTextKey.ConnectionFailed -> "连接失败"
        UiTextKey.ConnectionOk -> "连接正常"
        UiTextKey.ConnectionTest -> "连接测试"
        UiTextKey.ConnectionTestCancelled -> "连接测试已取消"
        UiTextKey.ConnectionTesting -> "连接测试中..."
        UiTextKey.ConnectionHealthGood -> "线路质量：良好"
        UiTextKey.ConnectionHealthDegraded -> "线路质量：异常"
        UiTextKey.ConnectionHealthChecking -> "线路质量：检测中"
        UiTextKey.DeleteAccount -> "删除账户"
        UiTextKey.Diagnostics -> "诊断信息"
        UiTextKey.Disconnected -> "已断开"
        UiTextKey.Dns -> "DNS"
        UiTextKey.Email -> "邮箱"
        UiTextKey.Expiration -> "有效期"
        UiTextKey.GeneralAndSecurity -> "通用与安全"
        UiTextKey.GeneralSettings -> "通用设置"
        UiTextKey.GoogleSignInCanceled -> "Google 登录未完成，请检查 Android OAuth 的包名和 SHA 配置。"
        UiTextKey.GoogleSignInFailed -> "Google 登录失败。"
        UiTextKey.GoogleSignInNoAccount -> "此设备上没有可用的 Google 账号。"
        UiTextKey.GoogleSignInNotAvailable -> "此设备暂不支持 Google 登录。"
        UiTextKey.GoogleSignInOpening -> "正在打开 Google 登录..."
        UiTextKey.Home -> "主页"
        UiTextKey.Language -> "语言"
        UiTextKey.LogLevel -> "日志等级"
        UiTextKey.Logs -> "日志"
        UiTextKey.ManualSync -> "手动同步"
        // Only the suffix is translated, so the Latin word stays searchable in every language.
        UiTextKey.Manifest -> "Manifest 内容"
        UiTextKey.MihomoLogs -> "Mihomo 日志"
        UiTextKey.Notifications -> "消息中心"
        UiTextKey.NoNotifications -> "暂无消息"
        UiTextKey.Passkey -> "通行密钥"
        UiTextKey.PreparingTunnel -> "正在准备安全隧道"
        UiTextKey.Refresh -> "刷新"
        UiTextKey.RefreshFileInfo -> "刷新文件信息"
        UiTextKey.Referral -> "邀请奖励"
        UiTextKey.RoutingAndNetwork -> "路由与网络"
        UiTextKey.RoutingMode -> "路由模式"
        UiTextKey.RoutingRules -> "路由规则"
        UiTextKey.Server -> "服务器"
        UiTextKey.Settings -> "设置"
        UiTextKey.Setting -> "设置"
        UiTextKey.SignInWithGoogle -> "使用 Google 登录"
        UiTextKey.SignInWithPasskey -> "使用通行密钥登录"
        UiTextKey.SignOut -> "退出登录"
        UiTextKey.SignOutConfirmMessage -> "确定要退出当前账户吗？"
        UiTextKey.Status -> "状态"
        // This string differs in meaning from the English word Subscription, and zhHant uses the
        // same word. Changing the key's meaning needs all three tables reviewed together.
        UiTextKey.Subscription -> "服务"
        UiTextKey.Sync -> "同步"
        UiTextKey.Syncing -> "同步中"
        UiTextKey.TapToConnect -> "点击连接"
        UiTextKey.TapToDisconnect -> "点击断开"
        UiTextKey.User -> "账户"
        UiTextKey.VerificationCode -> "验证码"
        UiTextKey.Version -> "版本"
        UiTextKey.V2RayConfiguration -> "V2Ray 配置"
    }

/**
 * The Traditional Chinese table, selected for zh-tw, zh-hk and zh-hant tags. It has the same keys
 * as zhHans but uses separate vocabulary for several entries, such as the words for connect and
 * settings. It is not a character-by-character conversion of the Simplified table, so each entry
 * has to be edited on its own.
 */
private fun zhHant(key: UiTextKey): String =
    when (key) {
        UiTextKey.Account -> "帳戶"
        UiTextKey.Add -> "新增"
        UiTextKey.Advanced -> "進階"
        UiTextKey.Appearance -> "外觀"
        UiTextKey.AppLogs -> "App 日誌"
        UiTextKey.AppInfo -> "應用資訊"
        UiTextKey.AboutUs -> "關於我們"
        UiTextKey.Back -> "返回"
        UiTextKey.Bootstrap -> "Bootstrap"
        UiTextKey.Cancel -> "取消"
        UiTextKey.ChooseServer -> "選擇伺服器"
        UiTextKey.ClosingTunnel -> "正在關閉安全通道"
        UiTextKey.ConfigYaml -> "Config YAML"
        UiTextKey.Connected -> "已連線"
        UiTextKey.Connecting -> "正在連線"
        UiTextKey.ConnectionError -> "連線錯誤"
        UiTextKey.ConnectionFailed -> "連線失敗"
        UiTextKey.ConnectionOk -> "連線正常"
        UiTextKey.ConnectionTest -> "連線測試"
        UiTextKey.ConnectionTestCancelled -> "連線測試已取消"
        UiTextKey.ConnectionTesting -> "連線測試中..."
        UiTextKey.ConnectionHealthGood -> "線路品質：良好"
        UiTextKey.ConnectionHealthDegraded -> "線路品質：異常"
        UiTextKey.ConnectionHealthChecking -> "線路品質：檢測中"
        UiTextKey.DeleteAccount -> "刪除帳戶"
        UiTextKey.Diagnostics -> "診斷資訊"
        UiTextKey.Disconnected -> "已中斷"
        UiTextKey.Dns -> "DNS"
        UiTextKey.Email -> "電子郵件"
        UiTextKey.Expiration -> "有效期"
        UiTextKey.GeneralAndSecurity -> "一般與安全"
        UiTextKey.GeneralSettings -> "一般設定"
        UiTextKey.GoogleSignInCanceled -> "Google 登入未完成，請檢查 Android OAuth 的套件名稱和 SHA 設定。"
        UiTextKey.GoogleSignInFailed -> "Google 登入失敗。"
        UiTextKey.GoogleSignInNoAccount -> "此裝置上沒有可用的 Google 帳戶。"
        UiTextKey.GoogleSignInNotAvailable -> "此裝置暫不支援 Google 登入。"
        UiTextKey.GoogleSignInOpening -> "正在開啟 Google 登入..."
        UiTextKey.Home -> "首頁"
        UiTextKey.Language -> "語言"
        UiTextKey.LogLevel -> "日誌等級"
        UiTextKey.Logs -> "日誌"
        UiTextKey.ManualSync -> "手動同步"
        UiTextKey.Manifest -> "Manifest 內容"
        UiTextKey.MihomoLogs -> "Mihomo 日誌"
        // This entry and NoNotifications use the same characters as in the Simplified table,
        // unlike most neighbouring entries.
        UiTextKey.Notifications -> "消息中心"
        UiTextKey.NoNotifications -> "暫無消息"
        UiTextKey.Passkey -> "通行密鑰"
        UiTextKey.PreparingTunnel -> "正在準備安全通道"
        UiTextKey.Refresh -> "重新整理"
        UiTextKey.RefreshFileInfo -> "重新整理檔案資訊"
        UiTextKey.Referral -> "邀請獎勵"
        UiTextKey.RoutingAndNetwork -> "路由與網路"
        UiTextKey.RoutingMode -> "路由模式"
        UiTextKey.RoutingRules -> "路由規則"
        UiTextKey.Server -> "伺服器"
        UiTextKey.Settings -> "設定"
        UiTextKey.Setting -> "設定"
        UiTextKey.SignInWithGoogle -> "使用 Google 登入"
        UiTextKey.SignInWithPasskey -> "使用通行密鑰登入"
        UiTextKey.SignOut -> "登出"
        UiTextKey.SignOutConfirmMessage -> "確定要登出目前帳戶嗎？"
        UiTextKey.Status -> "狀態"
        UiTextKey.Subscription -> "服務"
        UiTextKey.Sync -> "同步"
        UiTextKey.Syncing -> "同步中"
        UiTextKey.TapToConnect -> "點擊連線"
        UiTextKey.TapToDisconnect -> "點擊中斷"
        UiTextKey.User -> "帳戶"
        UiTextKey.VerificationCode -> "驗證碼"
        UiTextKey.Version -> "版本"
        // Last entry of the exhaustive when. A key added to UiTextKey but missing here fails
        // compilation rather than falling back to English at runtime.
        UiTextKey.V2RayConfiguration -> "V2Ray 設定"
    }
