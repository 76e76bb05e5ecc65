/*
 * Keeps cached runtime data as rows in a single SQLite table, where each row holds a string key, a
 * text payload and the time of its last write in milliseconds. Typed accessors turn objects into
 * JSON with the injected Json instance and pass them to a small set of private helpers, readJson,
 * writeJson, readUpdatedAt and clearKey, which run all database work on Dispatchers.IO. Per-server
 * probe results get their own rows, keyed by a fixed prefix plus a trimmed, lowercased selector.
 * Reset methods delete rows in bulk and also remove a runtime-cache folder under filesDir.
 */
package com.zalvifen.v2ray.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalvifen.v2ray.api.CoreConfigResponse
import com.zalvifen.v2ray.api.DisplayServerListResponse
import com.zalvifen.v2ray.api.MetaServerListResponse
import com.zalvifen.v2ray.api.NativeBootstrap
import com.zalvifen.v2ray.api.UserInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

private const val KEY_SERVER_URL_TEST_PREFIX = "server_url_test:"
private const val KEY_SERVER_TCP_LATENCY_PREFIX = "server_tcp_latency:"

/**
 * Builds the row key for a URL-test summary by normalising the selector first, so "  HK-01 " and
 * "hk-01" both map to "server_url_test:hk-01".
 */
internal fun serverUrlTestKey(selector: String): String {
    return KEY_SERVER_URL_TEST_PREFIX + selector.normalizedUrlTestSelector()
}

/**
 * Builds the row key for a TCP-latency summary the same way, so " SG " becomes
 * "server_tcp_latency:sg".
 */
internal fun serverTcpLatencyKey(selector: String): String {
    return KEY_SERVER_TCP_LATENCY_PREFIX + selector.normalizedLatencySelector()
}

/**
 * Trims and lowercases the selector. Calling it again on its own output gives the same string, so
 * callers may normalise before building the key.
 */
internal fun String.normalizedUrlTestSelector(): String {
    return trim().lowercase()
}

internal fun String.normalizedLatencySelector(): String {
    return trim().lowercase()
}

/**
 * Implements RuntimeCache. Every stored kind shares the one table, so each kind needs a distinct
 * key constant, or its writes overwrite another kind's row.
 */
class RuntimeCacheStore(
    context: Context,
    private val json: Json,
) : RuntimeCache {
    private val appContext = context.applicationContext
    private val helper = RuntimeCacheDb(appContext)

    /**
     * Calls mkdirs on every access, so the folder exists again right after this getter is read,
     * even inside the delete calls below.
     */
    private val largePayloadDir: File
        get() = File(appContext.filesDir, "runtime-cache").also { it.mkdirs() }

    /**
     * Returns null when no row exists. A stored payload that fails to decode throws here and stays
     * in the table, unlike the decodeOrClear readers.
     */
    override suspend fun read(): MetaServerListResponse? = readJson(KEY_SERVERLIST)?.let {
        json.decodeFromString<MetaServerListResponse>(it)
    }

    override suspend fun write(response: MetaServerListResponse) {
        writeJson(KEY_SERVERLIST, json.encodeToString(response))
    }

    override suspend fun readBootstrap(): NativeBootstrap? = readJson(KEY_BOOTSTRAP)?.let {
        json.decodeFromString<NativeBootstrap>(it)
    }

    override suspend fun writeBootstrap(bootstrap: NativeBootstrap) {
        writeJson(KEY_BOOTSTRAP, json.encodeToString(bootstrap))
    }

    override suspend fun readUser(): UserInfo? = readJson(KEY_USER)?.let {
        json.decodeFromString<UserInfo>(it)
    }

    /**
     * Returns the time of the last writeUser, in wall-clock milliseconds, or null if no user row
     * exists.
     */
    override suspend fun readUserUpdatedAtMillis(): Long? = readUpdatedAt(KEY_USER)

    override suspend fun writeUser(user: UserInfo) {
        writeJson(KEY_USER, json.encodeToString(user))
    }

    override suspend fun readDisplayServerList(): DisplayServerListResponse? = readJson(KEY_DISPLAY_SERVERLIST)?.let {
        json.decodeFromString<DisplayServerListResponse>(it)
    }

    override suspend fun readDisplayServerListUpdatedAtMillis(): Long? = readUpdatedAt(KEY_DISPLAY_SERVERLIST)

    override suspend fun writeDisplayServerList(response: DisplayServerListResponse) {
        writeJson(KEY_DISPLAY_SERVERLIST, json.encodeToString(response))
    }

    override suspend fun readCoreConfig(): CoreConfigResponse? = readJson(KEY_CORE_CONFIG)?.let {
        json.decodeFromString<CoreConfigResponse>(it)
    }

    override suspend fun readCoreConfigUpdatedAtMillis(): Long? = readUpdatedAt(KEY_CORE_CONFIG)

    override suspend fun writeCoreConfig(response: CoreConfigResponse) {
        writeJson(KEY_CORE_CONFIG, json.encodeToString(response))
    }

    override suspend fun readRegionManifest(): RegionManifest? = readJson(KEY_REGION_MANIFEST)?.let {
        json.decodeFromString<RegionManifest>(it)
    }

    override suspend fun writeRegionManifest(manifest: RegionManifest) {
        writeJson(KEY_REGION_MANIFEST, json.encodeToString(manifest))
    }

    override suspend fun readTcpProbeList(): TcpProbeList? = readJson(KEY_TCP_PROBE_LIST)?.let {
        json.decodeFromString<TcpProbeList>(it)
    }

    override suspend fun writeTcpProbeList(probeList: TcpProbeList) {
        writeJson(KEY_TCP_PROBE_LIST, json.encodeToString(probeList))
    }

    override suspend fun readArtifactMetadata(): RuntimeArtifactMetadata? = readJson(KEY_ARTIFACT_METADATA)?.let {
        json.decodeFromString<RuntimeArtifactMetadata>(it)
    }

    override suspend fun writeArtifactMetadata(metadata: RuntimeArtifactMetadata) {
        writeJson(KEY_ARTIFACT_METADATA, json.encodeToString(metadata))
    }

    /**
     * Goes through decodeOrClear, so an undecodable row is deleted and null is returned instead of
     * an exception.
     */
    override suspend fun readControlBootstrap(): ControlBootstrap? = readJson(KEY_CONTROL_BOOTSTRAP)?.let { encoded ->
        decodeOrClear<ControlBootstrap>(KEY_CONTROL_BOOTSTRAP, encoded)
    }

    override suspend fun writeControlBootstrap(bootstrap: ControlBootstrap) {
        writeJson(KEY_CONTROL_BOOTSTRAP, json.encodeToString(bootstrap))
    }

    override suspend fun readControlBootstrapUpdatedAtMillis(): Long? = readUpdatedAt(KEY_CONTROL_BOOTSTRAP)

    /**
     * Holds raw JSON text under its own key, apart from the typed ControlBootstrap row. The two
     * are written by separate calls and can differ.
     */
    override suspend fun readControlBootstrapJson(): String? = readJson(KEY_CONTROL_BOOTSTRAP_JSON)

    /**
     * Stores the string as given, with no check that it is valid JSON.
     */
    override suspend fun writeControlBootstrapJson(json: String) {
        writeJson(KEY_CONTROL_BOOTSTRAP_JSON, json)
    }

    override suspend fun readAppUpdateManifestJson(): String? = readJson(KEY_APP_UPDATE_MANIFEST_JSON)

    override suspend fun readAppUpdateManifestUpdatedAtMillis(): Long? = readUpdatedAt(KEY_APP_UPDATE_MANIFEST_JSON)

    override suspend fun writeAppUpdateManifestJson(json: String) {
        writeJson(KEY_APP_UPDATE_MANIFEST_JSON, json)
    }

    override suspend fun readRuntimeManifestJson(): String? = readJson(KEY_RUNTIME_MANIFEST_JSON)

    override suspend fun writeRuntimeManifestJson(json: String) {
        writeJson(KEY_RUNTIME_MANIFEST_JSON, json)
    }

    /**
     * Returns an empty list both when no row exists and when the row failed to decode and was
     * removed.
     */
    override suspend fun readCachedBootstrapUrls(): List<String> = readJson(KEY_CACHED_BOOTSTRAP_URLS)?.let { encoded ->
        decodeOrClear<BootstrapUrlCache>(KEY_CACHED_BOOTSTRAP_URLS, encoded)?.urls
    }.orEmpty()

    /**
     * Wraps the list in BootstrapUrlCache before encoding, which matches how the reader above
     * unwraps it.
     */
    override suspend fun writeCachedBootstrapUrls(urls: List<String>) {
        writeJson(
            KEY_CACHED_BOOTSTRAP_URLS,
            json.encodeToString(BootstrapUrlCache(urls = urls)),
        )
    }

    override suspend fun readCachedDnsTxtDomains(): List<String> = readJson(KEY_CACHED_DNS_TXT_DOMAINS)?.let { encoded ->
        decodeOrClear<DnsTxtDomainCache>(KEY_CACHED_DNS_TXT_DOMAINS, encoded)?.domains
    }.orEmpty()

    override suspend fun writeCachedDnsTxtDomains(domains: List<String>) {
        writeJson(
            KEY_CACHED_DNS_TXT_DOMAINS,
            json.encodeToString(DnsTxtDomainCache(domains = domains)),
        )
    }

    /**
     * A selector that is blank after trimming never has a row, so the database is not queried for
     * it.
     */
    override suspend fun readServerUrlTest(selector: String): ServerUrlTestSummary? {
        val normalizedSelector = selector.normalizedUrlTestSelector()
        if (normalizedSelector.isBlank()) return null
        return readJson(serverUrlTestKey(normalizedSelector))?.let { encoded ->
            json.decodeFromString<ServerUrlTestSummary>(encoded)
        }
    }

    /**
     * Saves the summary with its selector replaced by the normalised form, so the stored object
     * matches its key. A blank selector is dropped without a write.
     */
    override suspend fun writeServerUrlTest(summary: ServerUrlTestSummary) {
        val normalizedSelector = summary.selector.normalizedUrlTestSelector()
        if (normalizedSelector.isBlank()) return
        writeJson(
            serverUrlTestKey(normalizedSelector),
            json.encodeToString(summary.copy(selector = normalizedSelector)),
        )
    }

    /**
     * Uses the same blank check and normalisation as readServerUrlTest, under the latency key
     * prefix.
     */
    override suspend fun readTcpLatency(selector: String): ServerLatencySummary? {
        val normalizedSelector = selector.normalizedLatencySelector()
        if (normalizedSelector.isBlank()) return null
        return readJson(serverTcpLatencyKey(normalizedSelector))?.let { encoded ->
            json.decodeFromString<ServerLatencySummary>(encoded)
        }
    }

    override suspend fun writeTcpLatency(summary: ServerLatencySummary) {
        val normalizedSelector = summary.selector.normalizedLatencySelector()
        if (normalizedSelector.isBlank()) return
        writeJson(
            serverTcpLatencyKey(normalizedSelector),
            json.encodeToString(summary.copy(selector = normalizedSelector)),
        )
    }

    /**
     * The id is stored as decimal text, so a payload that is not an integer reads as null. Unlike
     * decodeOrClear, it leaves the row in place.
     */
    override suspend fun readSelectedNodeId(): Int? = readJson(KEY_SELECTED_NODE_ID)?.toIntOrNull()

    /**
     * Passing null removes the row instead of storing anything, so a later read returns null.
     */
    override suspend fun writeSelectedNodeId(nodeId: Int?) {
        if (nodeId == null) {
            clearKey(KEY_SELECTED_NODE_ID)
        } else {
            writeJson(KEY_SELECTED_NODE_ID, nodeId.toString())
        }
    }

    override suspend fun readActiveRuntimeConfig(): ActiveRuntimeConfig? = readJson(KEY_ACTIVE_RUNTIME_CONFIG)?.let {
        decodeOrClear<ActiveRuntimeConfig>(KEY_ACTIVE_RUNTIME_CONFIG, it)
    }

    override suspend fun writeActiveRuntimeConfig(config: ActiveRuntimeConfig) {
        writeJson(KEY_ACTIVE_RUNTIME_CONFIG, json.encodeToString(config))
    }

    /**
     * Removes the runtime configuration rows in one delete, but leaves the user and active runtime
     * config rows in place.
     */
    override suspend fun clearRuntimeConfigForReset() {
        withContext(Dispatchers.IO) {
            val keys = arrayOf(
                KEY_BOOTSTRAP,
                KEY_SERVERLIST,
                KEY_DISPLAY_SERVERLIST,
                KEY_CORE_CONFIG,
                KEY_REGION_MANIFEST,
                KEY_TCP_PROBE_LIST,
                KEY_ARTIFACT_METADATA,
                KEY_CONTROL_BOOTSTRAP,
                KEY_CONTROL_BOOTSTRAP_JSON,
                KEY_APP_UPDATE_MANIFEST_JSON,
                KEY_RUNTIME_MANIFEST_JSON,
                KEY_CACHED_BOOTSTRAP_URLS,
                KEY_CACHED_DNS_TXT_DOMAINS,
                KEY_SELECTED_NODE_ID,
            )
            // Builds one "?" placeholder per key, then two LIKE clauses. The bound arguments are
            // the listed keys followed by the two prefix patterns, so their order must match the
            // placeholders. With 14 keys there are 16 arguments.
            helper.writableDatabase.delete(
                TABLE_CACHE,
                "$COLUMN_KEY IN (${keys.joinToString(",") { "?" }}) OR $COLUMN_KEY LIKE ? OR $COLUMN_KEY LIKE ?",
                keys + arrayOf("server_url_test:%", "server_tcp_latency:%"),
            )
            // Runs after the table delete. The getter recreates the folder first and
            // deleteRecursively then removes it.
            largePayloadDir.deleteRecursively()
        }
    }

    /**
     * Deletes only the server list row. Every other cached kind stays.
     */
    override suspend fun clear() {
        clearKey(KEY_SERVERLIST)
    }

    /**
     * Deletes every row in the table and removes the payload folder.
     */
    override suspend fun clearAll() {
        withContext(Dispatchers.IO) {
            helper.writableDatabase.delete(TABLE_CACHE, null, null)
            largePayloadDir.deleteRecursively()
        }
    }

    /**
     * Returns the payload text of the row, or null when the key has no row. The key is the primary
     * key, so the "1" limit only bounds a query that matches at most one row anyway.
     */
    private suspend fun readJson(key: String): String? = withContext(Dispatchers.IO) {
        helper.readableDatabase.query(
            TABLE_CACHE,
            arrayOf(COLUMN_PAYLOAD),
            "$COLUMN_KEY = ?",
            arrayOf(key),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    /**
     * Reads only the updated_at column, so no payload is loaded or decoded.
     */
    private suspend fun readUpdatedAt(key: String): Long? = withContext(Dispatchers.IO) {
        helper.readableDatabase.query(
            TABLE_CACHE,
            arrayOf(COLUMN_UPDATED_AT),
            "$COLUMN_KEY = ?",
            arrayOf(key),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }
    }

    /**
     * CONFLICT_REPLACE swaps out any row with the same primary key. Each write therefore replaces
     * the payload and refreshes updated_at, and a key never has more than one row.
     */
    private suspend fun writeJson(key: String, payload: String) = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put(COLUMN_KEY, key)
            put(COLUMN_PAYLOAD, payload)
            put(COLUMN_UPDATED_AT, System.currentTimeMillis())
        }
        helper.writableDatabase.insertWithOnConflict(
            TABLE_CACHE,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Deleting a key with no row does nothing.
     */
    private suspend fun clearKey(key: String) = withContext(Dispatchers.IO) {
        helper.writableDatabase.delete(TABLE_CACHE, "$COLUMN_KEY = ?", arrayOf(key))
    }

    // Drops the stored entry when its payload can no longer be decoded.
    private suspend inline fun <reified T> decodeOrClear(key: String, encoded: String): T? = runCatching {
        json.decodeFromString<T>(encoded)
    }.getOrElse {
        clearKey(key)
        null
    }

    /**
     * Opens the database file named by DB_NAME. SQLiteOpenHelper creates it on first use and calls
     * onCreate or onUpgrade based on DB_VERSION.
     */
    private class RuntimeCacheDb(context: Context) : SQLiteOpenHelper(
        context,
        DB_NAME,
        null,
        DB_VERSION,
    ) {
        /**
         * The key column is the primary key, which the replace-on-conflict writes rely on. Payload
         * and timestamp are required, so every row carries both.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE $TABLE_CACHE (
                    $COLUMN_KEY TEXT PRIMARY KEY,
                    $COLUMN_PAYLOAD TEXT NOT NULL,
                    $COLUMN_UPDATED_AT INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }

        /**
         * Any version change drops the table and creates it again, so all cached rows are lost
         * rather than migrated.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE_CACHE")
            onCreate(db)
        }
    }

    /**
     * Holds the table layout and the row keys. The per-server prefixes are defined at file level,
     * and the reset query repeats them as LIKE patterns, so a change to one must be made in both
     * places.
     */
    private companion object {
        const val DB_NAME = "wahoo_runtime_cache.db"
        /**
         * Raising this number triggers onUpgrade, which drops every cached row.
         */
        const val DB_VERSION = 1
        const val TABLE_CACHE = "runtime_cache"
        const val COLUMN_KEY = "cache_key"
        const val COLUMN_PAYLOAD = "payload"
        const val COLUMN_UPDATED_AT = "updated_at"

        const val KEY_SERVERLIST = "serverlist"
        const val KEY_BOOTSTRAP = "bootstrap"
        const val KEY_USER = "user"
        const val KEY_DISPLAY_SERVERLIST = "display_serverlist"
        const val KEY_CORE_CONFIG = "core_config"
        const val KEY_REGION_MANIFEST = "region_manifest"
        const val KEY_TCP_PROBE_LIST = "tcp_probe_list"
        const val KEY_ARTIFACT_METADATA = "artifact_metadata"
        const val KEY_CONTROL_BOOTSTRAP = "control_bootstrap"
        const val KEY_CONTROL_BOOTSTRAP_JSON = "control_bootstrap_json"
        const val KEY_APP_UPDATE_MANIFEST_JSON = "app_update_manifest_json"
        const val KEY_RUNTIME_MANIFEST_JSON = "runtime_manifest_json"
        const val KEY_CACHED_BOOTSTRAP_URLS = "cached_bootstrap_urls"
        const val KEY_CACHED_DNS_TXT_DOMAINS = "cached_dns_txt_domains"
        /**
         * Not part of the key list in clearRuntimeConfigForReset, so this row survives a reset and
         * is removed only by clearAll or by decodeOrClear.
         */
        const val KEY_ACTIVE_RUNTIME_CONFIG = "active_runtime_config"
        /**
         * Is part of the reset key list, so a reset also forgets the selected node.
         */
        const val KEY_SELECTED_NODE_ID = "selected_node_id"
    }
}
