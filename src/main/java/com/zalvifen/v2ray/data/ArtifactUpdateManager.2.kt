package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.DisplayServerGroup
import com.zalvifen.v2ray.api.DisplayServerListResponse
import com.zalvifen.v2ray.api.DisplayServerNode
import com.zalvifen.v2ray.api.ManifestItem
import java.util.Locale

private const val CONFIG_TICKET_HEADER = "X-Config-Ticket"

private const val DISPLAY = 1

private const val CONFIG = 3

private const val REGION = 4

private const val PROBE = 7

internal fun TcpProbeList?.orEmpty(): TcpProbeList = this ?: TcpProbeList()

internal fun shortHash(value: String): String = if (value.length <= 12) value else value.take(12)

fun PublishedDisplayList.toDisplayResponse(
    item: ManifestItem,
    currentTier: String,
): DisplayServerListResponse {
    val grouped = servers
        .groupBy { it.normalizedCountry() }
        .toSortedMap()
        .map { (country, countryServers) ->
            val region = countryServers.firstOrNull()?.region?.takeIf { it.isNotBlank() } ?: country
            DisplayServerGroup(
                code = country.lowercase(Locale.ROOT),
                country = country,
                region = region,
                ping = countryServers.size,
                nodes = displayNodes(country, region, countryServers, currentTier),
            )
        }
    // A positive manifest version wins over the list's own version.
    return DisplayServerListResponse(
        version = item.v?.takeIf { it > 0L } ?: version,
        hash = item.sha,
        grouped = grouped,
    )
}

/**
 * Uppercasing makes grouping ignore case. A blank country falls back to the city, then to
 * "GLOBAL".
 */
private fun PublishedDisplayServer.normalizedCountry(): String = country.ifBlank { city.ifBlank { "GLOBAL" } }.uppercase(Locale.US)

private fun PublishedDisplayServer.displayNodeName(country: String): String = city.trim().ifBlank { country.uppercase(Locale.US) }

private fun displayNodes(
    country: String,
    region: String,
    countryServers: List<PublishedDisplayServer>,
    currentTier: String,
): List<DisplayServerNode> {
    val tierAccessibleServers = countryServers.filter { it.availableForTier(currentTier) }
    val hasTierAccessibleServer = tierAccessibleServers.isNotEmpty()
    val isTrialAccount = currentTier.equals("trial", ignoreCase = true)
    // Trial accounts with accessible servers don't see the city-less accessible entries as named nodes
    val visibleServers = countryServers.filter { server ->
        !hasTierAccessibleServer ||
            !isTrialAccount ||
            !server.availableForTier(currentTier) ||
            server.city.isNotBlank()
    }
    val namedNodes = visibleServers
        .groupBy { it.displayNodeName(country) }
        .toSortedMap()
        .entries
        .mapIndexed { index, (nodeName, nodeServers) ->
            val representative = nodeServers.sortedBy { it.id }.first()
            val availableForTier = nodeServers.any { it.availableForTier(currentTier) }
            DisplayServerNode(
                server = nodeServers.firstNotNullOfOrNull { server -> server.city.trim().takeIf { it.isNotBlank() } } ?: "",
                ping = 0,
                id = stableNodeId("$country:$nodeName".lowercase(Locale.US), index),
                name = nodeName,
                group = country,
                region = representative.region.ifBlank { region },
                code = "$country:$nodeName".lowercase(Locale.US),
                country = nodeName.uppercase(Locale.US),
                latencyMs = nodeServers.minLatencyMs(),
                health = nodeServers.healthForDisplay(),
                serverCount = nodeServers.displayServerCount(),
                trialOnly = nodeServers.any { it.tier.equals("trial", ignoreCase = true) },
                availableForTier = availableForTier,
            )
        }
    // With no server open to this tier there is no fastest entry, only the named nodes.
    if (!hasTierAccessibleServer) {
        return namedNodes
    }
    val fastest = DisplayServerNode(
        id = stableNodeId("$country:fastest", -1),
        name = if (isTrialAccount) "⚡ Trial Fastest Server" else "⚡ Fastest Server",
        group = country,
        region = region,
        code = "$country:fastest".lowercase(Locale.US),
        country = country.uppercase(Locale.US),
        serverCount = tierAccessibleServers.displayServerCount().takeIf { it > 0 } ?: 1,
        ping = 0,
        trialOnly = isTrialAccount,
        availableForTier = true,
    )
    return listOf(fastest) + namedNodes
}

private fun PublishedDisplayServer.availableForTier(currentTier: String): Boolean = tierRank(currentTier) >= tierRank(tier)

/**
 * Latencies of zero or less count as unknown. The result is 0 when none are known.
 */
private fun List<PublishedDisplayServer>.minLatencyMs(): Long = map { it.latencyMs }.filter { it > 0L }.minOrNull() ?: 0L

/**
 * Sums the positive counts, so [0, 3, 2] gives 5. When no count is positive it uses the list size,
 * so [0, 0] gives 2.
 */
private fun List<PublishedDisplayServer>.displayServerCount(): Int = map { it.serverCount }.filter { it > 0 }.takeIf { it.isNotEmpty() }?.sum() ?: size

/**
 * Health comes from the lowest-latency server with a positive latency, then from the first
 * non-blank value, else empty.
 */
private fun List<PublishedDisplayServer>.healthForDisplay(): String = filter { it.latencyMs > 0 }.minByOrNull { it.latencyMs }?.health?.takeIf { it.isNotBlank() }
    ?: firstNotNullOfOrNull { it.health.takeIf { health -> health.isNotBlank() } }
    ?: ""

/**
 * Matching ignores case, and any unknown tier ranks like a standard tier.
 */
private fun tierRank(tier: String): Int = when (tier.lowercase(Locale.US)) {
    "admin", "super" -> 2
    "trial" -> 0
    else -> 1
}

// Uses the digits in the value as id when there are any, otherwise a positive hash seeded by the index
private fun stableNodeId(value: String, index: Int): Int {
    // Digits are read in order, so "de:node12" gives 12. No digits, zero, or a run too long for an
    // Int makes toIntOrNull fail or yield 0, so the hash below is used.
    value.filter { it.isDigit() }.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
    // The mask clears the sign bit at every step, keeping the hash non-negative. The seed is index
    // + 1, so the fastest entry (index -1) starts from 0.
    return value.fold(index + 1) { acc, char -> ((acc * 31) + char.code) and Int.MAX_VALUE }
}
