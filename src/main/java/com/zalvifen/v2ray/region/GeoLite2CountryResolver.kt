/*
 * Maps an IP address string to a country code and region profile using a MaxMind database shipped
 * as an app asset. On first lookup the asset is copied into the no-backup files directory through
 * a temp file and a rename. The copy is then loaded fully into memory by a shared reader, built
 * lazily under double-checked locking. Lookups run on the IO dispatcher and never throw: any
 * failure returns a GLOBAL result that carries a failure reason.
 */
package com.zalvifen.v2ray.region

import android.content.Context
import com.maxmind.db.Reader
import com.maxmind.geoip2.DatabaseReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.InetAddress
import java.util.Locale

class GeoLite2CountryResolver(
    context: Context,
    private val assetName: String = DATABASE_NAME,
) {
    private val appContext = context.applicationContext
    private val databaseFile = File(appContext.noBackupFilesDir, "$assetName.v476")

    @Volatile
    private var reader: DatabaseReader? = null

    suspend fun resolve(ip: String): RegionProfileResult = withContext(Dispatchers.IO) {
        try {
            val target = ip.trim()
            // Blank input is rejected here because InetAddress.getByName would otherwise resolve
            // an empty host to the loopback address.
            if (target.isBlank()) throw IllegalArgumentException("ip_blank")
            // Host names are accepted as well and may trigger a DNS lookup, which is one reason
            // this runs on Dispatchers.IO.
            val address = InetAddress.getByName(target)
            val resolved = databaseReader().country(address)
            // Falls back to the registered country when the located country has no non-blank code;
            // if both are missing, the code is null and the profile is GLOBAL.
            val countryCode = resolved.country.isoCode
                ?.takeIf { it.isNotBlank() }
                ?: resolved.registeredCountry.isoCode?.takeIf { it.isNotBlank() }
            val normalizedCountry = countryCode?.trim()?.uppercase(Locale.US)
            RegionProfileResult(
                countryCode = normalizedCountry,
                regionProfile = RegionProfile.fromCountryCode(normalizedCountry),
                source = SOURCE,
                database = DATABASE_NAME
            )
        } catch (t: Throwable) {
            // Catching Throwable turns asset, copy and lookup errors alike into a result; the
            // reason is the exception message, or the class name when the message is null or
            // blank.
            RegionProfileResult(
                countryCode = null,
                regionProfile = RegionProfile.GLOBAL,
                source = SOURCE,
                database = DATABASE_NAME,
                failureReason = t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
            )
        }
    }

    private fun databaseReader(): DatabaseReader {
        // Fast path without locking; @Volatile makes a reader published by another thread visible
        // here.
        reader?.let { return it }
        synchronized(this) {
            // Checked again inside the lock so that threads racing past the fast path build only
            // one reader.
            reader?.let { return it }
            val built = DatabaseReader.Builder(copyDatabaseAsset())
                .fileMode(Reader.FileMode.MEMORY)
                .build()
            reader = built
            return built
        }
    }

    private fun copyDatabaseAsset(): File {
        // Any existing non-empty copy is reused as is and is never compared with the asset.
        if (databaseFile.isFile && databaseFile.length() > 0L) return databaseFile
        appContext.assets.open(assetName).use { input ->
            val tmp = File(databaseFile.parentFile, "${databaseFile.name}.tmp")
            tmp.outputStream().use { output -> input.copyTo(output) }
            if (tmp.length() <= 0L) {
                tmp.delete()
                throw IllegalStateException("mmdb_empty")
            }
            // Because of the temp file and rename, the final path only ever holds a complete
            // non-empty copy, so the check above cannot pick up a half-written file.
            if (!tmp.renameTo(databaseFile)) {
                tmp.delete()
                throw IllegalStateException("mmdb_copy_failed")
            }
        }
        return databaseFile
    }

    companion object {
        const val DATABASE_NAME = "tiny.mmdb"
        const val SOURCE = "app_mmdb"
    }
}
