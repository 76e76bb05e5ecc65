/*
 * Receives log messages by category; warn may carry a cause.
 */
package com.zalvifen.v2ray.data

interface BootstrapLogger {
    fun info(category: String, message: String)
    fun warn(category: String, message: String, error: Throwable? = null)
}
