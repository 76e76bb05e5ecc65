/*
 * Builds an AppNotification from a push Intent's extras and hands it to NotificationStore.add.
 */
package com.zalvifen.v2ray.push

import android.content.Intent
import kotlinx.serialization.json.JsonPrimitive

object PushIntentHandler {
    fun notificationFrom(intent: Intent?): AppNotification? {
        val extras = intent?.extras ?: return null
        // Without either message id key there is no notification, so saving does nothing.
        val id = extras.getString("google.message_id")
            ?: extras.getString("gcm.message_id")
            ?: return null
        val title = extras.getString("gcm.notification.title")
            ?: extras.getString("google.c.a.c_l")
            ?: extras.getString("title")
        val body = extras.getString("gcm.notification.body") ?: extras.getString("body")
        // The custom payload is every extra outside the google. and gcm. prefixes whose value is a
        // String, wrapped as a JSON primitive; extras of other types are skipped.
        val data = extras.keySet()
            .filterNot { it.startsWith("google.") || it.startsWith("gcm.") }
            .mapNotNull { key -> extras.getString(key)?.let { key to JsonPrimitive(it) } }
            .toMap()
        return AppNotification(id = id, title = title, body = body, data = data, read = true)
    }

    suspend fun saveNotificationFromIntent(notificationStore: NotificationStore, intent: Intent?) {
        notificationFrom(intent)?.let { notificationStore.add(it) }
    }
}
