/*
 * Builds the Mihomo DNS settings for a DnsProfile. It starts from a fixed per-profile base, then
 * applies the user's override field by field. Local nameservers, remote proxy-server nameservers
 * and the enhanced mode are each resolved separately. The fake-IP filter merges the common list,
 * the caller's protected domains and the user's extra entries. When a custom local or remote entry
 * yields no usable servers, the profile's base list is used instead.
 */
package com.zalvifen.v2ray.vpn

fun DnsProfile.mihomoDnsConfig(
    override: DnsUserOverride = DnsUserOverride(),
    protectedDomains: List<String> = emptyList(),
): MihomoDnsConfig {
    // Built once and passed to both helpers, so every fallback uses the same profile values.
    val base = baseMihomoDnsConfig(this)
    val nameservers = localNameservers(this, base, override)
    val proxyServerNameservers = remoteNameservers(base, override)
    // The forced strings match DnsModeOverride's wireNames.
    val enhancedMode = when (override.mode) {
        // Auto keeps whatever enhancedMode the base carries; the base configs below leave it at
        // the constructor's default.
        DnsModeOverride.Auto -> base.enhancedMode
        DnsModeOverride.FakeIp -> "fake-ip"
        DnsModeOverride.RedirHost -> "redir-host"
    }
    // Common entries come first, so distinct() keeps their position; user entries may be comma- or
    // newline-separated.
    val fakeIpFilter = (CommonFakeIpFilter + protectedDomains + override.extraFakeIpFilter.dnsList())
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    return MihomoDnsConfig(
        nameservers = nameservers,
        proxyServerNameservers = proxyServerNameservers,
        enhancedMode = enhancedMode,
        fakeIpFilter = fakeIpFilter,
    )
}

/**
 * Only the two nameserver lists differ by profile. The fake-IP filter is always rebuilt by
 * mihomoDnsConfig.
 */
private fun baseMihomoDnsConfig(profile: DnsProfile): MihomoDnsConfig {
    return when (profile) {
        DnsProfile.CN -> MihomoDnsConfig(
            nameservers = listOf("system", "223.5.5.5", "119.29.29.29"),
            proxyServerNameservers = listOf("https://1.1.1.1/dns-query", "https://dns.google/dns-query"),
        )
        DnsProfile.GLOBAL -> MihomoDnsConfig(
            nameservers = listOf("system", "https://1.1.1.1/dns-query", "https://dns.google/dns-query"),
            proxyServerNameservers = listOf("https://1.1.1.1/dns-query"),
        )
        DnsProfile.IR -> MihomoDnsConfig(
            nameservers = listOf("system"),
            proxyServerNameservers = listOf("https://cloudflare-dns.com/dns-query", "https://dns.google/dns-query"),
        )
    }
}

private fun localNameservers(
    profile: DnsProfile,
    base: MihomoDnsConfig,
    override: DnsUserOverride,
): List<String> {
    return when (override.local) {
        // Regional currently behaves exactly like Auto.
        LocalDnsOverride.Auto, LocalDnsOverride.Regional -> base.nameservers
        LocalDnsOverride.System -> listOf("system")
        // A custom string that parses to nothing, such as " , ", falls back to the profile's
        // nameservers rather than leaving none.
        LocalDnsOverride.Custom -> override.customLocalDns.dnsList().ifEmpty { base.nameservers }
    }
}

private fun remoteNameservers(base: MihomoDnsConfig, override: DnsUserOverride): List<String> {
    return when (override.remote) {
        RemoteDnsOverride.Auto -> base.proxyServerNameservers
        RemoteDnsOverride.CustomDoh -> override.customRemoteDns.dnsList()
            .filter { it.startsWith("https://", ignoreCase = true) || it.startsWith("tls://", ignoreCase = true) }
            .ifEmpty { base.proxyServerNameservers }
    }
}

/**
 * "a, b\nc" gives [a, b, c]; blank pieces are dropped.
 */
private fun String.dnsList(): List<String> = split(",", "\n")
    .map { it.trim() }
    .filter { it.isNotBlank() }

/**
 * Wildcard patterns such as "*.lan" and "stun.*" are passed through to Mihomo unchanged.
 */
internal val CommonFakeIpFilter = listOf(
    "*.lan",
    "*.local",
    "connectivitycheck.gstatic.com",
    "captive.apple.com",
    "www.apple.com",
    "time.apple.com",
    "stun.*",
    "ntp.*",
    "localhost.ptlogin2.qq.com",
)
