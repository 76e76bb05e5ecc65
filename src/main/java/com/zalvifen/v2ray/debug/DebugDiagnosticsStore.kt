/*
 * Builds a plain-text diagnostics snapshot from the cached control bootstrap, the cached runtime
 * and app update manifests, two logcat dumps and the runtime config file. snapshot switches to the
 * IO dispatcher and calls each reader in turn. The bootstrap and manifest readers pull from
 * RuntimeCache and pass any JSON through prettyJsonOrSelf, which falls back to the trimmed raw
 * text when parsing fails. The StringBuilder extensions share one layout: labelled sections,
 * indented list items, and "none" or "-" placeholders for empty lists and blank values. Each
 * logcat reader starts a logcat process and reads its whole output before waiting for it to exit.
 */
package com.zalvifen.v2ray.debug

import android.content.Context
import com.zalvifen.v2ray.data.BootstrapEnvironment
import com.zalvifen.v2ray.data.BuiltInBootstrap
import com.zalvifen.v2ray.data.ControlBootstrap
import com.zalvifen.v2ray.data.RuntimeCache
import com.zalvifen.v2ray.update.BuiltInAppUpdateManifests
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class DebugDiagnosticsStore(
    context: Context,
    private val runtimeCache: RuntimeCache,
    private val json: Json,
) {
    /**
     * The application context outlives any activity, so keeping it here does not pin a
     * shorter-lived context passed in by the caller.
     */
    private val appContext: Context = context.applicationContext

    /**
     * The readers below do file and process I/O, so the whole snapshot runs on the IO dispatcher.
     * The timestamp is taken only after every section has been read.
     */
    suspend fun snapshot(manifestText: String): DebugDiagnosticsSnapshot = withContext(Dispatchers.IO) {
        DebugDiagnosticsSnapshot(
            bootstrap = bootstrapJsonText(),
            manifest = manifestDebugText(manifestText),
            mihomoLogs = readLogcat("ZalviFenRuntime:V"),
            appLogs = readAppLogcat(),
            configYaml = readRuntimeConfigYaml(),
            updatedAtMillis = System.currentTimeMillis(),
        )
    }

    private suspend fun manifestDebugText(summary: String): String {
        // A null cache entry becomes an empty string. prettyJsonOrSelf then hands back the empty
        // trimmed text after its parse fails, and ifBlank shows it as "not cached".
        val runtimeManifestJson = runtimeCache.readRuntimeManifestJson()?.trim().orEmpty()
        val appUpdateManifestJson = runtimeCache.readAppUpdateManifestJson()?.trim().orEmpty()
        return buildString {
            appendLine("Runtime manifest JSON")
            appendLine(prettyJsonOrSelf(runtimeManifestJson).ifBlank { "not cached" })
            appendLine()
            appendLine("App update manifest JSON")
            appendLine(prettyJsonOrSelf(appUpdateManifestJson).ifBlank { "not cached" })
            appendLine()
            appendLine("Manifest summary")
            // The summary text comes from the caller, so a blank value gets a fixed message
            // instead.
            appendLine(summary.ifBlank { "No update manifest or runtime manifest has been loaded yet." })
        }.trim()
    }

    private suspend fun bootstrapJsonText(): String {
        val bootstrap = runtimeCache.readControlBootstrap()
        val rawBootstrapJson = runtimeCache.readControlBootstrapJson()
        return buildString {
            appendActiveBootstrap(bootstrap)
            appendLine()
            appendLine("bootstrap.json:")
            // The raw cached JSON takes priority. If there is none, the verified bootstrap object
            // is re-encoded and marked as reconstructed. With neither, the section reads "not
            // cached".
            appendLine(
                rawBootstrapJson?.let(::prettyJsonOrSelf)
                    ?: bootstrap?.let {
                        "reconstructed_from_verified_cache:\n" +
                            prettyJsonOrSelf(json.encodeToString(ControlBootstrap.serializer(), it))
                    }
                    ?: "not cached",
            )
        }.trim()
    }


    private fun StringBuilder.appendActiveBootstrap(bootstrap: ControlBootstrap?) {
        appendLine("Active Bootstrap")
        appendLine("expected_env: ${BootstrapEnvironment.current}")
        // With no bootstrap, only the built-in URLs and the update policy are printed, so the
        // section still shows what the app would fall back to.
        if (bootstrap == null) {
            appendLine("active_bootstrap: unavailable")
            appendLine()
            appendBuiltInBootstrapUrls()
            appendBuiltInUpdatePolicy()
            return
        }

        appendLine("active_env: ${bootstrap.env}")
        appendLine("schema_version: ${bootstrap.schemaVersion}")
        appendLine("version: ${bootstrap.version}")
        appendLine("api:")
        appendList(bootstrap.api)
        appendLine("source: verified cache")
        appendLine("signature_algorithm: ${bootstrap.signatureAlgorithm}")
        appendLine("signature_key_id: ${bootstrap.signatureKeyId.ifBlank { "-" }}")
        appendLine()
        appendBuiltInBootstrapUrls()
        appendLine("manifest_templates:")
        appendList(bootstrap.manifest)
        appendLine()
        appendLine("resolvers:")
        if (bootstrap.resolvers.isEmpty()) {
            appendLine("  none")
        } else {
            // Sorting by name keeps the resolver group order stable between snapshots. Items in
            // each group use a deeper four-space prefix.
            bootstrap.resolvers.toSortedMap().forEach { (name, resolvers) ->
                appendLine("  $name:")
                appendList(resolvers, prefix = "    - ")
            }
        }
        appendLine()
        appendBuiltInUpdatePolicy()
        appendLine("update:")
        if (bootstrap.update.isBlank()) {
            appendLine("  none")
        } else {
            appendLine("  url: ${bootstrap.update}")
        }
    }

    private fun StringBuilder.appendBuiltInBootstrapUrls() {
        appendLine("built_in_bootstrap_urls:")
        appendList(BuiltInBootstrap.urls)
        appendLine()
    }

    private fun StringBuilder.appendBuiltInUpdatePolicy() {
        appendLine("built_in_update_policy:")
        appendLine("  channel: stable")
        BuiltInAppUpdateManifests.urls.forEach { url ->
            appendLine("  url: $url")
        }
        appendLine()
    }

    private fun StringBuilder.appendList(values: List<String>, prefix: String = "  - ") {
        if (values.isEmpty()) {
            // The indentation before the first dash is kept and "none" is appended. For example, "
            // - " gives "  none" and "    - " gives "    none", so the placeholder lines up with
            // where the items would be.
            appendLine(prefix.substringBefore("-") + "none")
            return
        }
        values.forEach { value ->
            appendLine("$prefix${value.ifBlank { "-" }}")
        }
    }

    private fun prettyJsonOrSelf(text: String): String {
        val trimmed = text.trim()
        // The text is parsed with the injected Json and re-encoded with the indented prettyJson.
        // Any parse or encode failure returns the trimmed input unchanged.
        return runCatching {
            prettyJson.encodeToString(
                JsonElement.serializer(),
                json.parseToJsonElement(text),
            )
        }.getOrDefault(trimmed)
    }

    private fun readRuntimeConfigYaml(): String {
        // If this file is missing, the config section is an empty string.
        val runtimeConfigFile = File(appContext.filesDir, "mihomo-wahoo.yaml")
        return if (runtimeConfigFile.isFile) {
            runtimeConfigFile.readText()
        } else {
            ""
        }
    }

    private fun readLogcat(vararg filters: String): String {
        return runCatching {
            // -d dumps and exits, and -t keeps the last LOG_LINE_LIMIT lines. The trailing "*:S"
            // silences every tag not named in filters, so readLogcat("ZalviFenRuntime:V") returns
            // only that tag at all levels.
            val args = mutableListOf("logcat", "-d", "-t", LOG_LINE_LIMIT.toString())
            args.addAll(filters)
            args.add("*:S")
            val process = ProcessBuilder(args)
                .redirectErrorStream(true)
                .start()
            // Stderr is merged into stdout, and the output is drained fully before waitFor. This
            // means the child cannot block on a full pipe while this thread waits for it to exit.
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            output.trim()
        }.getOrElse { error ->
            "Could not read logcat: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    private fun readAppLogcat(): String {
        return runCatching {
            // --pid limits the dump to this app's process, and "*:V" admits every tag at every
            // level.
            val process = ProcessBuilder(
                "logcat",
                "-d",
                "-t",
                LOG_LINE_LIMIT.toString(),
                "--pid",
                android.os.Process.myPid().toString(),
                "*:V",
            )
                .redirectErrorStream(true)
                .start()
            // Both patterns are checked because the tag can come after a space or after a slash,
            // depending on the logcat line format.
            val output = process.inputStream.bufferedReader().use { reader ->
                // Runtime log lines are left out of the app log.
                reader.lineSequence()
                    .filterNot { line -> line.contains(" ZalviFenRuntime:") || line.contains("/ZalviFenRuntime:") }
                    .joinToString(separator = "\n")
            }
            process.waitFor()
            output.trim()
        }.getOrElse { error ->
            "Could not read app logcat: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    private companion object {
        /**
         * This cap is passed to logcat -t, so each dump holds at most 300 lines.
         */
        const val LOG_LINE_LIMIT = 300

        /**
         * This Json instance is used only to re-encode already parsed elements with indentation
         * for display.
         */
        val prettyJson = Json {
            prettyPrint = true
            explicitNulls = false
            ignoreUnknownKeys = true
        }
    }
}
