package com.zalvifen.v2ray

/**
 * Each route pairs with the UiTextKey its text comes from; some names differ, e.g. Config uses
 * V2RayConfiguration.
 */
enum class SettingsRoute(val textKey: UiTextKey) {
    Language(UiTextKey.Language),
    RoutingRules(UiTextKey.RoutingRules),
    Dns(UiTextKey.Dns),
    General(UiTextKey.GeneralSettings),
    LogLevel(UiTextKey.LogLevel),
    Passkeys(UiTextKey.Passkey),
    Notifications(UiTextKey.Notifications),
    About(UiTextKey.AboutUs),
    Referral(UiTextKey.Referral),
    Config(UiTextKey.V2RayConfiguration),
    DebugBootstrap(UiTextKey.Bootstrap),
    DebugManifest(UiTextKey.Manifest),
    DebugMihomoLogs(UiTextKey.MihomoLogs),
    DebugAppLogs(UiTextKey.AppLogs),
    DebugConfigYaml(UiTextKey.ConfigYaml),
    AccountDelete(UiTextKey.DeleteAccount),
}
