/*
 * Resets and reapplies the runtime config by first making sure an active config exists, then
 * marking health as bootstrapping, fetching resources for the IPv6 setting, applying them with a
 * notice and finally writing the reset config YAML.
 */
package com.zalvifen.v2ray

import com.zalvifen.v2ray.vpn.RuntimeHealthState

internal suspend fun MainViewModel.resetConfigAndApply() {
    ensureActiveRuntimeConfigFromCurrentState()
    transitionHealth(RuntimeHealthState.BOOTSTRAPPING)
    val runtime = repository.runtimeResources(uiState.value.appSettings.ipv6Enabled)
    // The user already in UI state wins, and the runtime's user is used only when that is null.
    val user = uiState.value.user ?: runtime.user
    applyRuntimeResources(
        user = user,
        runtime = runtime,
        selectedNodeId = repository.readSelectedNodeId(),
        notice = if (runtime.activeFallback) {
            localize(
                "Config reset. Using last active config.",
                "配置已重置，正在使用上一次成功启动的配置。",
                "設定已重置，正在使用上一次成功啟動的設定。"
            )
        } else {
            localize("Config reset.", "配置已重置。", "設定已重置。")
        }
    )
    writeResetConfigYaml()
}
