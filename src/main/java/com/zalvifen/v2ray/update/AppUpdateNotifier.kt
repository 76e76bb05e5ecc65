/*
 * Posts one notification saying that a downloaded update is ready to install, with its text in the
 * app language. Each call first makes sure the "app_update" channel exists. It then builds a tap
 * intent that opens the app and posts under one fixed id.
 */
package com.zalvifen.v2ray.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.zalvifen.v2ray.AppLanguage
import com.zalvifen.v2ray.R
import com.zalvifen.v2ray.localized

internal object AppUpdateNotifier {
    /**
     * A fixed id means a later showReady replaces the earlier notification instead of adding a
     * second one.
     */
    private const val NOTIFICATION_ID = 1002
    private const val CHANNEL_ID = "app_update"

    /**
     * Posts the "ready to install" notification for a downloaded update; tapping it opens the app.
     * Without the notification permission the system drops it.
     */
    fun showReady(context: Context, versionName: String, language: AppLanguage) {
        // With no NotificationManager available, nothing is posted.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists does not duplicate it.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                language.localized("App updates", "应用更新", "應用程式更新"),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // Null when the package has no launch intent; the notification then has no tap action.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // Request code 0 reuses one PendingIntent across calls. FLAG_UPDATE_CURRENT refreshes
            // its intent, and FLAG_IMMUTABLE is required on recent Android versions.
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle(language.localized("Update ready", "更新已就绪", "更新已就緒"))
            .setContentText(
                language.localized(
                    "Version $versionName is ready to install.",
                    "新版本 $versionName 已准备好安装。",
                    "新版本 $versionName 已準備好安裝。",
                ),
            )
            .setContentIntent(launchIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
