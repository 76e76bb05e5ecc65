package com.zalvifen.v2ray.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * The device's Firebase Cloud Messaging token, and a marker of the token and account identity last
 * uploaded to the backend, so each pair is uploaded once.
 */
object PushTokenManager {
    private const val PREFS_NAME = "wahoo_push_token"
    private const val KEY_UPLOADED = "uploaded"

    /**
     * Null when Firebase has no token: not initialised, no messaging service, or the request
     * failed.
     */
    suspend fun currentToken(context: Context): String? =
        runCatching { FirebaseMessaging.getInstance().token.await() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }

    /**
     * True unless this token was the last one marked uploaded for this identity; a new token or
     * another signed-in account uploads again.
     */
    fun shouldUpload(context: Context, token: String, identity: String): Boolean =
        prefs(context).getString(KEY_UPLOADED, null) != marker(token, identity)

    /**
     * Records the pair after the backend accepted it.
     */
    fun markUploaded(context: Context, token: String, identity: String) {
        prefs(context).edit().putString(KEY_UPLOADED, marker(token, identity)).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun marker(token: String, identity: String): String = "$identity\n$token"
}
