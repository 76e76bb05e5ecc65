/*
 * Builds the YAML config text for the proxy core, for either a VPN run or a standalone latency
 * test. The downloaded YAML payload is handled line by line as text. Keys the app writes itself
 * are first removed from it. It is then patched so "udp: false" becomes true and a block-form
 * top-level tun section uses the Android tun descriptor and client addresses. Finally the chosen
 * proxy is moved first in the PROXY group. Values the app writes itself are built as JSON elements
 * and rendered by a small YAML writer before the payload is appended, so those keys appear only
 * once.
 */
package com.zalvifen.v2ray.vpn

import com.zalvifen.v2ray.RoutingMode
import com.zalvifen.v2ray.api.JsonValue
import com.zalvifen.v2ray.api.XraySetting
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

private const val TUN_AUTO_DETECT_INTERFACE_KEY = "auto-detect-interface"
private const val TUN_AUTO_ROUTE_KEY = "auto-route"
private const val TUN_FILE_DESCRIPTOR_KEY = "file-descriptor"
private const val TUN_INET4_ADDRESS_KEY = "inet4-address"
private const val TUN_INET6_ADDRESS_KEY = "inet6-address"

/**
 * Keys the app always writes into a tun block, so they are stripped from a payload's tun section
 * and then re-added. inet6-address is removed in every case but is added back only when IPv6 is
 * enabled.
 */
private val ANDROID_TUN_RUNTIME_KEYS = setOf(
    TUN_FILE_DESCRIPTOR_KEY,
    TUN_INET4_ADDRESS_KEY,
    TUN_INET6_ADDRESS_KEY,
    TUN_AUTO_ROUTE_KEY,
    TUN_AUTO_DETECT_INTERFACE_KEY
)

/**
 * Writes the core's YAML: the app's own mode, log level, IPv6, controller and DNS, then the
 * downloaded payload less the keys the app sets itself.
 */
object MihomoConfigBuilder {
    /**
     * The VPN run's config. The payload's tun block is pointed at [tunFd] (one is written when the
     * payload has none) and [selector] goes first in the PROXY group. [config] is not read: the
     * payload carries the proxies.
     */
    fun build(
        config: JsonValue,
        setting: XraySetting,
        tunFd: Int,
        coreConfigPayload: String,
        selector: String,
        routingMode: RoutingMode,
        dnsProfile: DnsProfile,
        dnsOverride: DnsUserOverride,
        controllerAddress: String,
        controllerSecret: String,
        mihomoLogLevel: MihomoLogLevel,
    ): String {
        // Stripping comes first so the payload's dns, mode, port and controller keys don't clash
        // with the ones written below. stripRules = false keeps the payload's rules for the VPN
        // run.
        val payload = stripLocalRuntimeSections(coreConfigPayload, stripRules = false)
            .patchCorePayloadForAndroidRuntime(tunFd, setting)
            .patchProxySelectorForAndroidRuntime(selector)
        return buildString {
            // The enum constant's name is lowercased, so a constant named RULE would be written as
            // "mode: rule".
            append("mode: ${routingMode.name.lowercase()}").append('\n')
            append("log-level: ${mihomoLogLevel.wireName}").append('\n')
            append("ipv6: ${setting.ipv6Enabled}").append('\n')
            appendController(controllerAddress, controllerSecret)
            appendDns(dnsProfile.mihomoDnsConfig(dnsOverride))
            // This check matches any top-level tun line, including an inline "tun: {...}". The
            // patch at 362 only rewrites a bare "tun:" line, so an inline block is kept unchanged
            // and no second block is added.
            if (!payload.contains(Regex("(?m)^tun:"))) appendTun(setting, tunFd)
            append(payload).append('\n')
        }
    }

    /**
     * The latency test's config for a standalone core: the controller, the DNS and the payload
     * less its rules; no tun block is added.
     */
    fun buildLatencyTest(
        coreConfigPayload: String,
        controllerAddress: String,
        controllerSecret: String,
        dnsProfile: DnsProfile,
        dnsOverride: DnsUserOverride,
    ): String = buildString {
        // No mode, log-level or ipv6 lines are written here, and the payload has those keys
        // stripped.
        appendController(controllerAddress, controllerSecret)
        appendDns(dnsProfile.mihomoDnsConfig(dnsOverride))
        // The default stripRules drops the rules section. A null fd means only the udp lines are
        // patched and any tun block stays as it is, so the default XraySetting is never read on
        // this path.
        append(stripLocalRuntimeSections(coreConfigPayload).patchCorePayloadForAndroidRuntime(null, XraySetting()))
        append('\n')
    }

    private fun StringBuilder.appendDns(dns: MihomoDnsConfig) {
        // Each value becomes a string primitive, so yamlScalarOrNull quotes it. An empty list
        // renders as a bare "nameserver:" line with no items.
        val list = { values: List<String> -> JsonArray(values.map { JsonPrimitive(it) }) }
        val block = mapOf(
            "enable" to JsonPrimitive(true),
            "enhanced-mode" to JsonPrimitive(dns.enhancedMode),
            "nameserver" to list(dns.nameservers),
            "proxy-server-nameserver" to list(dns.proxyServerNameservers),
            "fake-ip-filter" to list(dns.fakeIpFilter),
        )
        append("dns:").append('\n')
        // Indent 2 nests the entries under "dns:", written in the map's insertion order.
        appendYamlValue(this, JsonObject(block), indent = 2)
        append('\n')
    }
}

internal fun StringBuilder.appendController(
    controllerAddress: String,
    controllerSecret: String
) {
    // If either value is blank, neither line is written, so a half-configured controller never
    // reaches the core.
    if (controllerAddress.isBlank() || controllerSecret.isBlank()) return
    append("external-controller: ${controllerAddress.yamlQuoted()}").append('\n')
    append("secret: ${controllerSecret.yamlQuoted()}").append('\n')
}

internal fun StringBuilder.appendTun(
    setting: XraySetting,
    tunFd: Int
) {
    // A fixed tun block, used only when the payload has no top-level tun key. It has the same
    // runtime keys the patch path writes, plus enable, stack, device, mtu and dns-hijack.
    append("tun:").append('\n')
    append("  enable: true").append('\n')
    append("  stack: gvisor").append('\n')
    append("  device: Wahoo").append('\n')
    append("  mtu: 1500").append('\n')
    append("  auto-route: false").append('\n')
    append("  auto-detect-interface: false").append('\n')
    append("  $TUN_FILE_DESCRIPTOR_KEY: $tunFd").append('\n')
    append("  dns-hijack:").append('\n')
    append("    - any:53").append('\n')
    append("  $TUN_INET4_ADDRESS_KEY:").append('\n')
    // The prefixes are /30 for IPv4 and /126 for IPv6. The IPv6 address is written only when
    // setting.ipv6Enabled is true, matching the ipv6 line written at the top.
    append("    - \"${VpnRuntimeConstants.interfaceAddress.ipv4Client}/30\"").append('\n')
    if (setting.ipv6Enabled) {
        append("  $TUN_INET6_ADDRESS_KEY:").append('\n')
        append("    - \"${VpnRuntimeConstants.interfaceAddress.ipv6Client}/126\"").append('\n')
    }
    append('\n')
}

internal fun StringBuilder.appendTun(
    tun: JsonObject,
    setting: XraySetting,
    tunFd: Int
) {
    append("tun:").append('\n')
    // Runtime keys are dropped from the JSON tun object, then re-added after it with the app's own
    // values, so each appears exactly once.
    val supportedTun = JsonObject(tun.filterKeys { it !in ANDROID_TUN_RUNTIME_KEYS })
    appendYamlValue(this, supportedTun, indent = 2)
    appendAndroidTunRuntimeAddressLines(this, setting)
    append("  $TUN_FILE_DESCRIPTOR_KEY: $tunFd").append('\n')
    append('\n')
}

/**
 * Writes "name:" followed by each element as a "- " item at indent 2, then a blank separator line.
 */
internal fun StringBuilder.appendJsonArraySection(
    name: String,
    values: List<JsonElement>
) {
    append("$name:").append('\n')
    values.forEach { value ->
        appendYamlValue(this, value, indent = 2, listItem = true)
    }
    append('\n')
}

private fun appendYamlValue(
    builder: StringBuilder,
    value: JsonElement,
    indent: Int,
    listItem: Boolean = false
) {
    val prefix = " ".repeat(indent)
    when (value) {
        is JsonObject -> {
            // The key "wahoo" is dropped from every object at every nesting level.
            val entries = value.filterKeys { it != "wahoo" }.entries.toList()
            if (listItem) {
                val firstEntry = entries.firstOrNull()
                // A list-item object puts its first entry on the "- " line, written as every entry
                // is, so a nested value follows it. The rest are indented two more spaces so they
                // line up under it.
                if (firstEntry == null) {
                    builder.append("$prefix- {}").append('\n')
                } else {
                    val start = builder.length
                    appendYamlObjectEntry(builder, firstEntry.key, firstEntry.value, indent = indent + 2)
                    // Example at indent 2 with first entry name="a": the entry is written as `
                    // name: "a"` (4 spaces), and its first 4 characters are replaced by "  - ",
                    // giving `  - name: "a"`. The replaced span is indent + 2 characters, the same
                    // length as prefix plus "- ".
                    builder.replace(start, start + indent + 2, "$prefix- ")
                }
                entries.drop(1).forEach { (key, nested) ->
                    appendYamlObjectEntry(builder, key, nested, indent = indent + 2)
                }
            } else {
                entries.forEach { (key, nested) ->
                    appendYamlObjectEntry(builder, key, nested, indent = indent)
                }
            }
        }

        is JsonArray -> {
            // A nested array inside a list becomes a bare "-" line followed by its items two
            // spaces deeper. For example, [[1,2]] at indent 2 renders as "  -", "    - 1", "    -
            // 2".
            if (listItem) builder.append("$prefix-").append('\n')
            value.forEach { nested ->
                appendYamlValue(builder, nested, indent = indent + 2, listItem = true)
            }
        }

        else -> builder
            .append(if (listItem) "$prefix- " else prefix)
            .append(yamlScalarOrNull(value))
            .append('\n')
    }
}

private fun appendYamlObjectEntry(
    builder: StringBuilder,
    key: String,
    element: JsonElement,
    indent: Int
) {
    val prefix = " ".repeat(indent)
    // Arrays, objects and JsonNull give null here. They take the block form below, so a JsonNull
    // ends up as "key:" followed by an indented null line.
    val scalar = yamlScalarOrNull(element)
    if (scalar != null) {
        builder.append("$prefix${key.yamlKey()}: $scalar").append('\n')
        return
    }

    builder.append("$prefix${key.yamlKey()}:").append('\n')
    when (element) {
        is JsonArray -> element.forEach { nested -> appendYamlValue(builder, nested, indent = indent + 2, listItem = true) }
        is JsonObject -> appendYamlValue(builder, element, indent = indent + 2)
        else -> builder.append(" ".repeat(indent + 2) + yamlScalarOrNull(element)).append('\n')
    }
}

private fun yamlScalarOrNull(element: JsonElement): String? {
    val primitive = element as? JsonPrimitive ?: return null
    return when {
        // String primitives are always quoted, so the strings "true" or "8080" stay strings in
        // YAML. Only unquoted JSON literals are written bare.
        primitive.isString -> primitive.content.yamlQuoted()
        primitive.contentOrNull == "true" || primitive.contentOrNull == "false" -> primitive.contentOrNull
        primitive.intOrNull != null -> primitive.contentOrNull
        // A number too big for Int, such as 3000000000, fails intOrNull but parses as a Double, so
        // it is still written bare.
        primitive.contentOrNull?.toDoubleOrNull() != null -> primitive.contentOrNull
        else -> primitive.contentOrNull?.yamlQuoted()
    }
}

/**
 * Only objects whose "type" is vless (any case) gain udp: true, replacing any existing udp value.
 * Other objects and non-objects are returned as they are.
 */
internal fun JsonElement.withAndroidUdpEnabled(): JsonElement {
    val obj = this as? JsonObject ?: return this
    return if (obj.string("type").equals("vless", ignoreCase = true)) {
        JsonObject(obj + ("udp" to JsonPrimitive(true)))
    } else {
        this
    }
}

/**
 * A JSON counterpart of the text-based selector patch. Groups named PROXY are matched
 * case-insensitively, and every other element is returned as the same instance.
 */
private fun withSelectedProxyFirst(proxies: List<JsonElement>, selectedName: String): List<JsonElement> {
    val selected = selectedName.trim()
    if (selected.isBlank()) return proxies
    return proxies.map { proxy ->
        val obj = proxy as? JsonObject ?: return@map proxy
        if (!obj.string("name").equals("PROXY", ignoreCase = true)) return@map proxy
        val selectorProxies = obj["proxies"] as? JsonArray ?: return@map proxy
        val reordered = selectorProxies.withSelectedProxyFirst(selected)
        // The equality check keeps the original object when nothing moved, avoiding a needless
        // copy.
        if (reordered == selectorProxies) proxy else JsonObject(obj + ("proxies" to reordered))
    }
}

private fun JsonArray.withSelectedProxyFirst(selected: String): JsonArray {
    val selectedIndex = indexOfFirst { item ->
        (item as? JsonPrimitive)?.contentOrNull.equals(selected, ignoreCase = true)
    }
    // -1 means the name wasn't found and 0 means it is already first; both return the array
    // unchanged.
    if (selectedIndex <= 0) return this
    val items = toMutableList()
    // Example: [a, b, c] with selected "C" becomes [c, a, b]. Only the first case-insensitive
    // match moves.
    items.add(0, items.removeAt(selectedIndex))
    return JsonArray(items)
}

internal val JsonElement.jsonArrayOrNull: JsonArray?
    get() = this as? JsonArray

internal val JsonElement.jsonObjectOrNull: JsonObject?
    get() = this as? JsonObject

internal fun JsonObject.obj(name: String): JsonObject {
    // A missing or non-object entry throws IllegalStateException naming the key.
    return checkNotNull(objOrNull(name)) { "Mihomo config missing $name." }
}

internal fun JsonObject.objOrNull(name: String): JsonObject? {
    return this[name] as? JsonObject
}

internal fun JsonObject.array(name: String): JsonArray {
    // Missing or non-array entries give an empty array rather than failing.
    return this[name] as? JsonArray ?: JsonArray(emptyList())
}

internal fun JsonObject.string(name: String): String {
    // Missing keys, non-primitives and JsonNull all read as "".
    return (this[name] as? JsonPrimitive)?.contentOrNull ?: ""
}

internal fun JsonObject.requiredString(name: String): String {
    val value = string(name)
    // Blank values count as missing, so "  " fails just as an absent key does.
    check(value.isNotBlank()) { "Mihomo config missing $name." }
    return value
}

internal fun JsonObject.requiredInt(name: String): Int {
    val primitive = this[name] as? JsonPrimitive
    // Accepts a numeric literal or numeric string content. Anything else, or a missing key,
    // throws.
    val value = primitive?.let { it.intOrNull ?: it.contentOrNull?.toIntOrNull() }
    return checkNotNull(value) { "Mihomo config missing $name." }
}

internal fun String.yamlQuoted(): String {
    // Backslashes are escaped before quotes. Reversing the order would double the backslash just
    // added for each quote. Example: a"b becomes "a\"b".
    return "\"" + replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

internal fun String.yamlKey(): String {
    // Keys of only letters, digits, "_" and "-" stay bare, such as enhanced-mode. Others, such as
    // a.b, are quoted.
    return if (Regex("[A-Za-z0-9_-]+").matches(this)) this else yamlQuoted()
}

private fun yamlUnquoted(value: String): String {
    // Trims, then removes one surrounding pair of double quotes and then one of single quotes.
    return value.trim().removeSurrounding("\"").removeSurrounding("'")
}

// Removes top-level keys and the dns section that the Android runtime sets itself, plus the rules section when requested.
internal fun stripLocalRuntimeSections(payload: String, stripRules: Boolean = true): String {
    // Sections are dropped with every line under them. Keys in dropTopLevelKeys lose only their
    // own line.
    val dropSections = buildSet {
        add("dns")
        if (stripRules) {
            add("rules")
        }
    }
    val dropTopLevelKeys = setOf(
        "mode",
        "log-level",
        "ipv6",
        "mixed-port",
        "port",
        "socks-port",
        "redir-port",
        "tproxy-port",
        "allow-lan",
        "external-controller",
        "external-controller-tls",
        "external-controller-unix",
        "external-controller-pipe",
        "external-ui",
        "external-ui-url",
        "external-ui-name",
        "secret"
    )

    val result = mutableListOf<String>()
    // Holds the name of the dropped section currently being skipped, or null while lines are being
    // kept.
    var skipSection: String? = null
    payload.lineSequence().forEach { rawLine ->
        val line = rawLine.trimEnd()
        // Blank lines, indented lines and list items written at column zero belong to the most
        // recent top-level key.
        val topLevel = line.isNotBlank() && !line.first().isWhitespace() && !line.startsWith("- ")
        if (topLevel) {
            // The key is the text before the first colon, so "mode: rule" gives "mode".
            val key = line.substringBefore(":").trim()
            // Any top-level line not in dropSections clears the skip, ending the dropped section.
            skipSection = key.takeIf { it in dropSections }
            if (key in dropSections || key in dropTopLevelKeys) return@forEach
        } else if (skipSection != null) {
            return@forEach
        }
        result += line
    }
    // Lines were right-trimmed, and the joined result is trimmed so leading and trailing blank
    // lines go.
    return result.joinToString("\n").trim()
}

internal fun String.patchCorePayloadForAndroidRuntime(
    tunFd: Int?,
    setting: XraySetting
): String {
    // Only lines whose whole trimmed text is "udp: false" are changed, with indentation kept. A
    // line with a trailing comment is left as it is.
    val udpPatched = lineSequence().map { line ->
        if (line.trim() == "udp: false") line.replace("udp: false", "udp: true") else line
    }.joinToString("\n")
    // Without a descriptor, or without a block-form top-level "tun:" line, only the udp patch
    // applies.
    if (tunFd == null || !udpPatched.contains(Regex("(?m)^tun:\\s*$"))) return udpPatched
    return patchTunForAndroidRuntime(udpPatched, tunFd, setting)
}

internal fun String.patchProxySelectorForAndroidRuntime(selector: String): String {
    val selected = selector.trim()
    if (selected.isBlank()) return this

    val output = mutableListOf<String>()
    val buffer = mutableListOf<String>()
    var collecting = false
    var inProxyGroups = false
    // Indent of the first "- " line under proxy-groups. Only "- " lines at this indent start a new
    // group.
    var currentTopLevel: Int? = null

    fun flush() {
        if (buffer.isNotEmpty()) {
            output += patchProxyGroupSelection(buffer.toList(), selected)
            buffer.clear()
        }
    }

    lines().forEach { line ->
        val topLevel = line.isNotBlank() && !line.first().isWhitespace()
        if (topLevel) {
            if (collecting) {
                flush()
                collecting = false
            }
            inProxyGroups = line.trimEnd() == "proxy-groups:"
            // Resetting per proxy-groups section lets the item indent be learned again from its
            // first group.
            if (inProxyGroups) currentTopLevel = null
            output += line
            return@forEach
        }

        if (!inProxyGroups) {
            output += line
            return@forEach
        }

        // Each group starts with a "- " line at the indent of the first group item.
        val indent = line.takeWhile { it == ' ' }.length
        val starts = line.trimStart().startsWith("- ")
        if (starts && currentTopLevel == null) currentTopLevel = indent
        // Deeper "- " lines, such as a group's proxy entries, join the current group instead of
        // starting one.
        val itemStarts = starts && currentTopLevel != null && indent == currentTopLevel
        if (itemStarts) {
            if (collecting) flush()
            collecting = true
        }
        if (collecting) {
            buffer += line
        } else {
            output += line
        }
    }
    if (collecting) flush()
    return output.joinToString("\n")
}

// Moves the selected proxy to the top of the PROXY group's proxies list.
private fun patchProxyGroupSelection(group: List<String>, selected: String): List<String> {
    if (group.isEmpty()) return group
    // Matches only these exact name forms, case-sensitively, unlike the case-insensitive JSON
    // version.
    val isProxy = group.any { line ->
        val trimmed = line.trim()
        trimmed == "- name: PROXY" ||
            trimmed == "- name: \"PROXY\"" ||
            trimmed == "name: PROXY" ||
            trimmed == "name: \"PROXY\""
    }
    if (!isProxy) return group

    val reordered = mutableListOf<String>()
    var foundSelected: String? = null
    var insideProxies = false
    group.forEach { line ->
        val trimmed = line.trim()
        if (insideProxies) {
            val indent = line.takeWhile { it == ' ' }.length
            // Assumes groups at indent 2 with keys at 4, so proxy entries sit deeper than 4.
            // Example: under "    proxies:", selecting b removes "      - b" from "      - a", "
            // - b" and reinserts it right after "proxies:", giving b then a.
            if (trimmed.startsWith("- ") && indent > 4) {
                val name = yamlUnquoted(trimmed.removePrefix("- ").trim())
                if (name.equals(selected, ignoreCase = true)) {
                    // Every matching entry is removed, but only the last one seen is reinserted.
                    foundSelected = line
                    return@forEach
                }
            } else if (trimmed.isNotBlank() && indent <= 4) {
                // A non-blank line at indent 4 or less, such as the next group key, ends the
                // proxies list.
                insideProxies = false
            }
        }
        reordered += line
        if (trimmed == "proxies:") insideProxies = true
    }

    foundSelected?.let { selectedLine ->
        val insertAt = reordered.indexOfFirst { it.trim() == "proxies:" }
        // An inline "proxies: [a, b]" never produces a bare "proxies:" line, so such a group is
        // left unchanged.
        if (insertAt >= 0) reordered.add(insertAt + 1, selectedLine)
    }
    return reordered
}

/**
 * Only an unindented "tun:" line with nothing after it starts collection. Collection ends at the
 * next top-level line.
 */
private fun patchTunForAndroidRuntime(yaml: String, tunFd: Int, setting: XraySetting): String {
    val output = mutableListOf<String>()
    val buffer = mutableListOf<String>()
    var collecting = false

    fun flush() {
        // Runtime lines are added even when the buffer is empty, so a bare "tun:" still gets the
        // fd, addresses and route keys.
        output += patchedAndroidTunRuntimeLines(buffer.toList(), tunFd, setting)
        buffer.clear()
    }

    yaml.lines().forEach { line ->
        val topLevel = line.isNotBlank() && !line.first().isWhitespace()
        if (topLevel && collecting) {
            flush()
            collecting = false
        }

        if (line.trimEnd() == "tun:") {
            output += line
            collecting = true
            return@forEach
        }

        if (collecting) {
            buffer += line
        } else {
            output += line
        }
    }

    if (collecting) flush()
    return output.joinToString("\n")
}

private fun patchedAndroidTunRuntimeLines(
    lines: List<String>,
    tunFd: Int,
    setting: XraySetting
): List<String> {
    // The payload's own values come first, then the app's runtime keys, so the runtime keys appear
    // only once.
    val preserved = filterTopLevelTunKeys(lines, ANDROID_TUN_RUNTIME_KEYS)
    return buildList {
        addAll(preserved)
        addAll(androidTunRouteOwnerLines())
        addAll(androidTunRuntimeAddressLines(setting))
        add("  $TUN_FILE_DESCRIPTOR_KEY: $tunFd")
    }
}

// Drops the given keys (with their nested lines) from a tun block and normalizes child indentation.
private fun filterTopLevelTunKeys(lines: List<String>, blockedKeys: Set<String>): List<String> {
    // The shallowest non-zero indent in the block, or 2 if there is none. Example: children at
    // indent 4 give desiredChildIndent 2, so "    stack: x" becomes "  stack: x" and "      - y"
    // becomes "    - y", matching the two-space runtime lines.
    val topLevelIndent = lines
        .mapNotNull { line ->
            if (line.trim().isBlank()) null else line.takeWhile { it == ' ' }.length
        }
        .filter { it > 0 }
        .minOrNull() ?: 2
    val desiredChildIndent = (topLevelIndent - 2).coerceAtLeast(0)
    var skippedIndent: Int? = null
    return buildList {
        lines.forEach { line ->
            val indent = line.takeWhile { it == ' ' }.length
            val trimmed = line.trim()
            if (trimmed.isBlank()) {
                if (skippedIndent == null) add(line)
                return@forEach
            }
            // While a blocked key is skipped, deeper lines (its nested list or map) and blank
            // lines are dropped. The first line at the key's indent or shallower ends the skip.
            if (skippedIndent != null) {
                if (indent <= skippedIndent!!) {
                    skippedIndent = null
                } else {
                    return@forEach
                }
            }

            val key = trimmed.substringBefore(":")
            // Blocked keys are matched at any indent within the block, not only at its first
            // level.
            if (indent > 0 && key in blockedKeys) {
                skippedIndent = indent
                return@forEach
            }
            add(line.withTunChildIndent(desiredChildIndent))
        }
    }
}

private fun String.withTunChildIndent(desiredChildIndent: Int): String {
    val stripped = trimStart()
    if (stripped.isBlank()) return this
    val currentIndent = length - stripped.length
    if (currentIndent == 0) return this
    // Lines are never left shallower than 2, so they stay inside the tun block.
    val adjustedIndent = (currentIndent - desiredChildIndent).coerceAtLeast(2)
    return " ".repeat(adjustedIndent) + stripped
}

/**
 * Writes the same route and address lines the text patch path adds, for the JSON-based appendTun.
 */
private fun appendAndroidTunRuntimeAddressLines(builder: StringBuilder, setting: XraySetting) {
    androidTunRouteOwnerLines().forEach { builder.append(it).append('\n') }
    androidTunRuntimeAddressLines(setting).forEach { builder.append(it).append('\n') }
}

/**
 * Both settings are forced to false whatever the payload requested.
 */
private fun androidTunRouteOwnerLines(): List<String> = listOf(
    "  $TUN_AUTO_ROUTE_KEY: false",
    "  $TUN_AUTO_DETECT_INTERFACE_KEY: false"
)

/**
 * The IPv4 client address is always written. The IPv6 entry is added only when IPv6 is enabled.
 */
private fun androidTunRuntimeAddressLines(setting: XraySetting): List<String> = buildList {
    add("  $TUN_INET4_ADDRESS_KEY:")
    add("    - \"${VpnRuntimeConstants.interfaceAddress.ipv4Client}/30\"")
    if (setting.ipv6Enabled) {
        add("  $TUN_INET6_ADDRESS_KEY:")
        add("    - \"${VpnRuntimeConstants.interfaceAddress.ipv6Client}/126\"")
    }
}

/**
 * The same runtime values as the fixed appendTun block without enable and dns-hijack, with the
 * addresses placed last.
 */
private fun androidTunRuntimeLines(tunFd: Int, setting: XraySetting): List<String> = buildList {
    add("  stack: gvisor")
    add("  device: Wahoo")
    add("  mtu: 1500")
    add("  $TUN_AUTO_ROUTE_KEY: false")
    add("  $TUN_AUTO_DETECT_INTERFACE_KEY: false")
    add("  $TUN_FILE_DESCRIPTOR_KEY: $tunFd")
    addAll(androidTunRuntimeAddressLines(setting))
}
