/*
 * Applies the chosen language as the per-app locale through LocaleManager; on Android versions
 * before 13 it does nothing.
 */
package com.zalvifen.v2ray

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList

fun Context.applyAppLanguage(language: AppLanguage) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        return
    }

    val localeManager = getSystemService(LocaleManager::class.java) ?: return
    // A null tag (System) sets an empty locale list, so the app falls back to the device locale.
    localeManager.applicationLocales = language.languageTag?.let(LocaleList::forLanguageTags)
        ?: LocaleList.getEmptyLocaleList()
}
