/*
 * Sends bootstrap log lines to Android's Log under one tag, prefixing each message with its
 * category.
 */
package com.zalvifen.v2ray.data

import android.util.Log

object AndroidBootstrapLogger : BootstrapLogger {
    private const val TAG = "Bootstrap"

    override fun info(category: String, message: String) {
        // runCatching swallows any exception from Log, so logging never throws to the caller.
        runCatching {
            Log.i(TAG, "$category: $message")
        }
    }

    override fun warn(category: String, message: String, error: Throwable?) {
        runCatching {
            if (error == null) Log.w(TAG, "$category: $message") else Log.w(TAG, "$category: $message", error)
        }
    }
}
