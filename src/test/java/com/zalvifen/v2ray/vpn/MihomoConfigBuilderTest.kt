/*
 * Checks the YAML the app writes for the core from a user's payload: which top-level keys the app
 * replaces, how the tun and controller blocks are filled in, how the selected proxy is placed and
 * how DNS follows profile and override. write fixes every other argument of
 * MihomoRuntime.writeConfigFile and reads the file back, and section cuts one top-level block from
 * that text for line-level assertions.
 */
package com.zalvifen.v2ray.vpn

import com.zalvifen.v2ray.RoutingMode
import com.zalvifen.v2ray.api.JsonValue
import com.zalvifen.v2ray.api.XraySetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MihomoConfigBuilderTest {
    /**
     * Sets each key the app is expected to take over, a proxy with udp: false and a group naming
     * b, which no proxy defines, so the tests can see what is dropped and what is kept.
     */
    private val corePayload = """
        mode: direct
        log-level: debug
        mixed-port: 7890
        allow-lan: true
        external-controller: 0.0.0.0:9090
        secret: "payload-secret"
        dns:
          nameserver:
            - https://payload-dns.example/dns-query
        proxies:
          - name: "a"
            type: vless
            udp: false
          - name: "c"
            type: vless
        proxy-groups:
          - name: PROXY
            type: select
            proxies:
              - a
              - b
              - c
        rules:
          - MATCH,PROXY
    """.trimIndent()

    /** Writes the config as the service's runtime does and returns its text. */
    private fun write(
        payload: String = corePayload,
        secret: String = "s3cret",
        dnsProfile: DnsProfile = DnsProfile.GLOBAL,
        dnsOverride: DnsUserOverride = DnsUserOverride(),
    ): String = MihomoRuntime.writeConfigFile(
        context = RuntimeEnvironment.getApplication(),
        config = JsonValue.ObjectValue(emptyMap()),
        setting = XraySetting(ipv6Enabled = false),
        coreConfigPayload = payload,
        selector = "c",
        routingMode = RoutingMode.Global,
        dnsProfile = dnsProfile,
        dnsOverride = dnsOverride,
        controllerAddress = "127.0.0.1:19090",
        controllerSecret = secret,
        mihomoLogLevel = MihomoLogLevel.Info,
    ).readText()

    /**
     * Takes the lines after the exact line key: while they are blank or indented, then drops the
     * blanks; a missing key or one with an inline value gives an empty list.
     */
    private fun String.section(key: String): List<String> =
        lines().dropWhile { it != "$key:" }.drop(1).takeWhile { it.isBlank() || it.startsWith(" ") }
            .filter { it.isNotBlank() }

    @Test
    fun appOwnsLocalKeysTunAndControllerAndPutsSelectedProxyFirst() {
        val yaml = write()
        // Unindented non-blank lines are the top-level keys in file order; ipv6: false comes from
        // the XraySetting that write passes.
        val topLevel = yaml.lines().filter { it.isNotBlank() && !it.first().isWhitespace() }
        // The payload's own mode, log level, ports, LAN, controller and DNS are gone; the app's stand once.
        assertEquals(
            listOf(
                "mode: global", "log-level: info", "ipv6: false",
                "external-controller: \"127.0.0.1:19090\"", "secret: \"s3cret\"",
                "dns:", "tun:", "proxies:", "proxy-groups:", "rules:",
            ),
            topLevel,
        )
        assertTrue(yaml.section("tun").containsAll(listOf("  file-descriptor: 3", "    - \"172.19.0.1/30\"")))
        assertFalse("udp: false" in yaml)
        // The selector c passed to write moves to the head of the group while a and b keep payload
        // order; dropWhile skips the group's name and type lines.
        assertEquals(
            listOf("- c", "- a", "- b"),
            yaml.section("proxy-groups").map { it.trim() }.dropWhile { it != "proxies:" }.drop(1),
        )
        // A payload's own tun block is kept but gets the app's descriptor and addresses, once.
        val ownTun = write(payload = "tun:\n  enable: true\n  file-descriptor: 9\n  inet4-address:\n    - 10.9.0.1/30")
            .section("tun")
        // A single descriptor line, with the app's value, shows the payload's 9 was replaced
        // rather than joined by a second one.
        assertEquals(1, ownTun.count { "file-descriptor" in it })
        assertTrue(ownTun.containsAll(listOf("  file-descriptor: 3", "    - \"172.19.0.1/30\"")))
        assertFalse(ownTun.any { "10.9.0.1" in it })

        // A whitespace-only secret counts as none: neither the controller address nor a secret
        // line is written.
        val noSecret = write(secret = " ")
        assertFalse("external-controller" in noSecret || "secret:" in noSecret)
    }

    @Test
    fun latencyConfigLeavesOutRulesListedAtColumnZero() {
        // List items sit at column zero here, so the builder must place them by the key above: the
        // proxy entry is kept verbatim and the MATCH rule is dropped.
        val yaml = MihomoConfigBuilder.buildLatencyTest(
            "proxies:\n- name: a\n  type: vless\nrules:\n- MATCH,PROXY",
            "127.0.0.1:19090", "s3cret", DnsProfile.GLOBAL, DnsUserOverride(),
        )
        assertTrue("- name: a\n  type: vless" in yaml)
        assertFalse("MATCH" in yaml)
    }

    @Test
    fun dnsFollowsProfileAndUserOverride() {
        val cn = write(dnsProfile = DnsProfile.CN).section("dns")
        assertTrue("    - \"223.5.5.5\"" in cn)
        assertTrue("  enhanced-mode: \"fake-ip\"" in cn)

        // Redir-host replaces the profile's mode, and the comma-separated custom local DNS is
        // split and trimmed into two entries kept in order.
        val custom = write(
            dnsProfile = DnsProfile.IR,
            dnsOverride = DnsUserOverride(
                mode = DnsModeOverride.RedirHost,
                local = LocalDnsOverride.Custom,
                customLocalDns = "10.0.0.53, https://doh.example/dns-query",
            ),
        ).section("dns")
        assertTrue("  enhanced-mode: \"redir-host\"" in custom)
        assertEquals(
            listOf("    - \"10.0.0.53\"", "    - \"https://doh.example/dns-query\""),
            custom.dropWhile { it != "  nameserver:" }.drop(1).takeWhile { it.startsWith("    - ") },
        )
        // The cloudflare entry appears outside the nameserver list, so the custom servers replace
        // that list only.
        assertTrue("    - \"https://cloudflare-dns.com/dns-query\"" in custom)
    }
}
