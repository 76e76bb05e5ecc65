/*
 * Stores VPN diagnostics as three files in the app's files directory: the last error and the
 * connection state as text, and a health snapshot as JSON. Each write goes to a temporary file
 * that is then renamed over the target, with a direct write as the fallback when the rename fails.
 * Readers return null for a missing, blank or unparsable file instead of throwing.
 */
package com.zalvifen.v2ray.vpn

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

class VpnDiagnosticsStore(context: Context) {
    private val directory = File(context.applicationContext.filesDir, "vpn_diagnostics")
    private val lastErrorFile = File(directory, "last_error.txt")
    private val stateFile = File(directory, "state.txt")
    private val healthFile = File(directory, "health.json")
    /**
     * Unknown keys are skipped when decoding, and null fields are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun saveLastError(message: String) {
        directory.mkdirs()
        val tmp = File(directory, "last_error.tmp")
        tmp.writeText(message)
        if (!tmp.renameTo(lastErrorFile)) {
            lastErrorFile.writeText(message)
            tmp.delete()
        }
    }

    fun clearLastError() {
        lastErrorFile.delete()
    }

    fun lastError(): String? = lastErrorFile.takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() }

    fun saveState(status: VpnRuntimeStatus) {
        // Health is written before state, and a status without health leaves the previous health
        // file in place.
        status.health?.let { saveHealth(it) }
        writeAtomic(stateFile, buildString {
            append(status.state.name).append('\n')
            append(status.message.orEmpty())
        })
    }

    fun currentStatus(): VpnRuntimeStatus? {
        val lines = stateFile.takeIf { it.isFile }?.readLines() ?: return null
        // The first line must be an exact VpnConnectionState name; anything else yields null.
        val state = lines.firstOrNull()?.let { runCatching { VpnConnectionState.valueOf(it) }.getOrNull() } ?: return null
        val message = lines.drop(1).joinToString("\n").takeIf { it.isNotBlank() }
        return VpnRuntimeStatus(state, message, currentHealth())
    }

    fun saveHealth(snapshot: RuntimeHealthSnapshot) {
        writeAtomic(healthFile, json.encodeToString(RuntimeHealthSnapshot.serializer(), snapshot))
    }

    fun currentHealth(): RuntimeHealthSnapshot? =
        healthFile.takeIf { it.isFile }
            ?.readText()
            ?.let { runCatching { json.decodeFromString(RuntimeHealthSnapshot.serializer(), it) }.getOrNull() }

    private fun writeAtomic(file: File, content: String) {
        directory.mkdirs()
        val tmp = File(directory, "${file.name}.tmp")
        tmp.writeText(content)
        if (!tmp.renameTo(file)) {
            file.writeText(content)
            tmp.delete()
        }
    }
}
