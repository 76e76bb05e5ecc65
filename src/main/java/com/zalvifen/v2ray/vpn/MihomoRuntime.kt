/*
 * Launches and tracks a mihomo child process that serves a VPN's TUN interface. start makes an
 * inheritable duplicate of the TUN descriptor and installs the binary. It then writes the YAML
 * config, fills in missing rule-provider files from packaged assets, launches through
 * MihomoNativeProcess and records the pid. isRunning probes that pid, and stop clears it and
 * closes the duplicate. The processId and inheritedTunFd fields hold this shared state, and start
 * does nothing new while a child is alive.
 */
package com.zalvifen.v2ray.vpn

import android.content.Context
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.zalvifen.v2ray.RoutingMode
import com.zalvifen.v2ray.api.JsonValue
import com.zalvifen.v2ray.api.XraySetting
import java.io.File

class MihomoRuntime(
    private val context: Context,
    private val assetInstaller: MihomoAssetInstaller = MihomoAssetInstaller(context)
) {
    /**
     * Zero means no child. stop resets it before stopping, so isRunning reads false even if
     * stopping fails.
     */
    private var processId = 0

    /**
     * Signal 0 delivers nothing, but Os.kill throws when the pid cannot be signalled, so success
     * means the process exists. The positive check keeps kill from ever receiving pid 0.
     */
    val isRunning: Boolean
        get() = processId > 0 && runCatching { Os.kill(processId, 0) }.isSuccess

    fun start(
        config: JsonValue,
        setting: XraySetting,
        vpnInterface: ParcelFileDescriptor,
        coreConfigPayload: String = "",
        selector: String = "Wahoo",
        controllerAddress: String = "",
        controllerSecret: String = "",
        routingMode: RoutingMode = RoutingMode.Rule,
        dnsProfile: DnsProfile = DnsProfile.GLOBAL,
        dnsOverride: DnsUserOverride = DnsUserOverride(),
        mihomoLogLevel: MihomoLogLevel = MihomoLogLevel.Error
    ): Boolean {
        // A live child is kept with its earlier config and descriptor; the new arguments are
        // ignored.
        if (isRunning) return true
        // A failed duplication returns false before any file is written or any process is
        // launched.
        val tunFd = duplicateTunFd(vpnInterface) ?: return false
        val binary = assetInstaller.install()
        val workDirectory = File(context.filesDir, "mihomo").apply { mkdirs() }
        // The config refers to descriptor CHILD_TUN_FD, not tunFd; the launcher receives tunFd as
        // its own argument.
        val configFile = writeConfigFile(
            context,
            config,
            setting,
            CHILD_TUN_FD,
            coreConfigPayload,
            selector,
            routingMode,
            dnsProfile,
            dnsOverride,
            controllerAddress,
            controllerSecret,
            mihomoLogLevel
        )
        // Must follow writeConfigFile, because it parses the rule-providers section of the file
        // just written.
        seedRuleProviderBaselines(context, configFile, workDirectory)

        return runCatching {
            val pid = MihomoNativeProcess.start(
                binary.absolutePath,
                workDirectory.absolutePath,
                configFile.absolutePath,
                tunFd
            )
            // error throws, which routes into onFailure, where stop releases the duplicated
            // descriptor.
            if (pid <= 0) error("native launcher returned $pid")
            processId = pid
            // Gives the child 300 ms to fail before isRunning decides the result; a child that
            // exits later still returns true here.
            Thread.sleep(300)
            isRunning
        }.onFailure {
            Log.e("ZalviFenRuntime", "Failed to start mihomo", it)
            stop()
        }.getOrDefault(false)
    }

    /**
     * Keeps the duplicate open for the child's lifetime; only closeInheritedTunFd closes it.
     */
    private var inheritedTunFd: ParcelFileDescriptor? = null

    /** Duplicates the TUN fd and clears FD_CLOEXEC so the child process can inherit it. */
    private fun duplicateTunFd(vpnInterface: ParcelFileDescriptor): Int? {
        // Closes any earlier duplicate first, so repeated calls hold at most one.
        closeInheritedTunFd()
        return runCatching {
            ParcelFileDescriptor.dup(vpnInterface.fileDescriptor).also { dup ->
                val flags = Os.fcntlInt(dup.fileDescriptor, OsConstants.F_GETFD, 0)
                // Clears only the FD_CLOEXEC bit and keeps any other descriptor flags.
                Os.fcntlInt(dup.fileDescriptor, OsConstants.F_SETFD, flags and OsConstants.FD_CLOEXEC.inv())
                inheritedTunFd = dup
            }.fd
        }.onFailure {
            Log.e("ZalviFenRuntime", "Failed to duplicate TUN fd for mihomo", it)
        }.getOrNull()
    }

    fun stop() {
        val pid = processId
        processId = 0
        // With no child, the duplicate is still closed, because start may have duplicated before
        // failing.
        if (pid <= 0) {
            closeInheritedTunFd()
            return
        }
        // A stop failure is only logged; the descriptor is closed either way.
        runCatching { MihomoNativeProcess.stop(pid) }
            .onFailure { Log.e("ZalviFenRuntime", "Failed to stop mihomo", it) }
        closeInheritedTunFd()
    }

    private fun closeInheritedTunFd() {
        // Errors from close are swallowed, and the field is always cleared.
        runCatching { inheritedTunFd?.close() }
        inheritedTunFd = null
    }

    private fun seedRuleProviderBaselines(context: Context, configFile: File, workDirectory: File) {
        val providers = parseRuleProviderBaselines(configFile.readText())
        if (providers.isEmpty()) return
        for (provider in providers) {
            val target = ruleProviderTarget(workDirectory, provider.path) ?: continue
            // Only a missing or zero-length file is seeded; existing content is left as it is.
            if (target.isFile && target.length() > 0L) continue
            val asset = packagedRuleBaselineAsset(context, provider)
            if (asset == null) {
                Log.w(
                    "ZalviFenRuntime",
                    "Rule provider baseline unavailable name=${provider.name} behavior=${provider.behavior}"
                )
                continue
            }
            runCatching {
                target.parentFile?.mkdirs()
                copyAssetAtomic(context, asset, target)
                Log.i(
                    "ZalviFenRuntime",
                    "Seeded rule provider baseline name=${provider.name} asset=$asset path=${provider.path}"
                )
            }.onFailure {
                Log.w("ZalviFenRuntime", "Failed to seed rule provider baseline name=${provider.name}", it)
            }
        }
    }

    /**
     * Line scan rather than a YAML parser. Example: "rule-providers:", "  ads:", "    behavior:
     * domain", "    path: ./rs/ads.mrs" gives name ads, behavior domain, path ./rs/ads.mrs.
     */
    private fun parseRuleProviderBaselines(yaml: String): List<RuleProviderBaseline> {
        val providers = mutableListOf<RuleProviderBaseline>()
        var inRuleProviders = false
        var name = ""
        var behavior = ""
        var path = ""

        // Records a provider only when both name and path are non-blank; behavior may be empty.
        fun flush() {
            if (name.isNotBlank() && path.isNotBlank()) {
                providers += RuleProviderBaseline(name, behavior, path)
            }
            name = ""
            behavior = ""
            path = ""
        }

        yaml.lineSequence().forEach { rawLine ->
            val line = rawLine.trimEnd()
            val trimmed = line.trim()
            if (trimmed.isBlank() || trimmed.startsWith("#")) return@forEach
            // Counts only leading spaces; a tab ends the count.
            val indent = line.takeWhile { it == ' ' }.length
            if (indent == 0) {
                // Any indent-0 line closes the current provider and switches the section flag.
                if (inRuleProviders) flush()
                inRuleProviders = trimmed == "rule-providers:"
                return@forEach
            }
            if (!inRuleProviders) return@forEach

            // A key with indent of at most 4, ending in a colon and containing no space, starts a
            // new provider entry.
            if (indent <= 4 && trimmed.endsWith(":") && !trimmed.contains(" ")) {
                flush()
                name = yamlUnquoted(trimmed.removeSuffix(":"))
                return@forEach
            }

            // A line without a colon gets an empty key and is ignored. Splitting at the first
            // colon keeps "path: a:b" as "a:b".
            val key = trimmed.substringBefore(":", missingDelimiterValue = "")
            val value = yamlUnquoted(trimmed.substringAfter(":", missingDelimiterValue = "").trim())
            when (key) {
                "behavior" -> behavior = value
                "path" -> path = value
            }
        }
        if (inRuleProviders) flush()
        // When paths repeat, the first provider is kept.
        return providers.distinctBy { it.path }
    }

    private fun ruleProviderTarget(workDirectory: File, providerPath: String): File? {
        val relative = providerPath
            .trim()
            .removePrefix("./")
            .takeIf { it.isNotBlank() }
            ?: return null
        // Canonical paths resolve ".." and symlinks, so "./rs/a.mrs" maps under the work directory
        // while "../a.mrs" is rejected.
        val base = workDirectory.canonicalFile
        val target = File(base, relative).canonicalFile
        // The trailing separator stops a sibling such as "mihomo2" from passing the prefix test.
        val prefix = base.path + File.separator
        if (target.path != base.path && !target.path.startsWith(prefix)) {
            Log.w("ZalviFenRuntime", "Ignoring rule provider path outside work dir: $providerPath")
            return null
        }
        return target
    }

    private fun packagedRuleBaselineAsset(context: Context, provider: RuleProviderBaseline): String? {
        // A provider-named asset comes first. Otherwise a domain or IP-style behavior falls back
        // to an empty placeholder, and any other behavior yields null.
        val namedAsset = "${provider.name}.mrs"
        if (assetExists(context, namedAsset)) return namedAsset
        val fallback = when (provider.behavior.lowercase()) {
            "domain" -> "empty-domain.mrs"
            "ipcidr", "ip", "ip-cidr" -> "empty-ipcidr.mrs"
            else -> ""
        }
        return fallback.takeIf { it.isNotBlank() && assetExists(context, it) }
    }

    private fun assetExists(context: Context, name: String): Boolean =
        runCatching { context.assets.open(name).use { it.read() >= 0 } }.getOrDefault(false)

    /**
     * Copies into a .tmp sibling and then renames it, so a failed copy never leaves a partial file
     * at the target.
     */
    private fun copyAssetAtomic(context: Context, assetName: String, target: File) {
        val directory = target.parentFile ?: error("Rule provider target has no parent.")
        val temp = File(directory, "${target.name}.tmp")
        context.assets.open(assetName).use { input ->
            temp.outputStream().use { output -> input.copyTo(output) }
        }
        // The old target is deleted before the rename; between the two steps no file exists at
        // that path.
        if (target.exists() && !target.delete()) {
            temp.delete()
            error("Failed to replace ${target.path}")
        }
        if (!temp.renameTo(target)) {
            temp.delete()
            error("Failed to move ${temp.path} to ${target.path}")
        }
    }

    private data class RuleProviderBaseline(
        val name: String,
        val behavior: String,
        val path: String
    )

    private fun yamlUnquoted(value: String): String =
        value.trim().removeSurrounding("\"").removeSurrounding("'")

    companion object {
        /** TUN fd number written into the generated mihomo config. */
        const val CHILD_TUN_FD = 3

        /**
         * Overwrites the same file on every call. start passes CHILD_TUN_FD, and the builder's
         * output is written unchanged.
         */
        fun writeConfigFile(
            context: Context,
            config: JsonValue,
            setting: XraySetting,
            tunFd: Int = CHILD_TUN_FD,
            coreConfigPayload: String = "",
            selector: String = "Wahoo",
            routingMode: RoutingMode = RoutingMode.Rule,
            dnsProfile: DnsProfile = DnsProfile.GLOBAL,
            dnsOverride: DnsUserOverride = DnsUserOverride(),
            controllerAddress: String = "",
            controllerSecret: String = "",
            mihomoLogLevel: MihomoLogLevel = MihomoLogLevel.Error
        ): File {
            val file = File(context.filesDir, "mihomo-wahoo.yaml")
            file.writeText(
                MihomoConfigBuilder.build(
                    config,
                    setting,
                    tunFd,
                    coreConfigPayload,
                    selector,
                    routingMode,
                    dnsProfile,
                    dnsOverride,
                    controllerAddress,
                    controllerSecret,
                    mihomoLogLevel
                )
            )
            return file
        }
    }
}
