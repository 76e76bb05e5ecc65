package com.zalvifen.v2ray.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zalvifen.v2ray.AppSettings
import com.zalvifen.v2ray.AppearanceMode
import com.zalvifen.v2ray.ZalviFenApplication

/**
 * The app's Material3 theme. System follows the device's dark mode; Light and Dark force it.
 * Without an argument the appearance is read from the saved settings, so a change in Settings
 * restyles the app at once.
 */
@Composable
fun ZalviFenTheme(
    appearance: AppearanceMode = savedAppearance(),
    content: @Composable () -> Unit,
) {
    val dark = when (appearance) {
        AppearanceMode.System -> isSystemInDarkTheme()
        AppearanceMode.Light -> false
        AppearanceMode.Dark -> true
    }
    MaterialTheme(
        colorScheme = if (dark) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}

// Until the store's first value arrives this reads the default, System.
@Composable
private fun savedAppearance(): AppearanceMode {
    val context = LocalContext.current
    val settings = remember(context) {
        (context.applicationContext as ZalviFenApplication).container.appSettingsStore.settings
    }
    return settings.collectAsState(AppSettings()).value.appearance
}
