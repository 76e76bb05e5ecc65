/*
 * Models an app update policy decoded from JSON with kotlinx.serialization, with every field
 * defaulted so missing keys still decode. Computed properties compare the advertised version codes
 * against this build's code and resolve package details. They prefer a manifest file picked for
 * sideload keys, then the explicit selected_file, then the flat top-level fields.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppVersionPolicy(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    val platform: String = "android",
    val channel: String = "google_play",
    @SerialName("manifest_url") val manifestUrl: String = "",
    val manifest: AppUpdateManifest? = null,
    @SerialName("selected_file") val selectedFile: AppUpdateFile? = null,
    @SerialName("update_mode") val updateMode: String = "play_store",
    @SerialName("latest_version_code") val latestVersionCode: Long = 0,
    @SerialName("latest_version_name") val latestVersionName: String = "",
    @SerialName("min_supported_version_code") val minSupportedVersionCode: Long = 0,
    @SerialName("force_update") val forceUpdate: Boolean = false,
    @SerialName("package_name") val packageName: String = "",
    @SerialName("store_url") val storeUrl: String = "",
    @SerialName("apk_url") val apkUrl: String = "",
    val sha256: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    @SerialName("signing_cert_sha256") val signingCertSha256: String = "",
    @SerialName("release_notes") val releaseNotes: List<String> = emptyList(),
    val signature: MetaPayloadSignature? = null,
) {
    // 476 is the version code of this build
    val updateAvailable: Boolean
        get() = latestVersionCode > 476L

    /**
     * Forced if the flag is set or this build is below a positive minimum; for example, a minimum
     * of 480 forces an update, while 0 turns the check off.
     */
    val forceRequired: Boolean
        get() = forceUpdate || (minSupportedVersionCode > 0 && 476L < minSupportedVersionCode)

    /**
     * Each package getter skips blank strings, or sizes of zero or less, and falls through to the
     * next source; if every source is empty, the flat field is returned as it is, possibly blank
     * or 0.
     */
    val packageUrl: String
        get() = selectedDistributionFile?.url?.takeIf { it.isNotBlank() }
            ?: selectedFile?.url?.takeIf { it.isNotBlank() }
            ?: apkUrl

    val packageSha256: String
        get() = selectedDistributionFile?.sha256?.takeIf { it.isNotBlank() }
            ?: selectedFile?.sha256?.takeIf { it.isNotBlank() }
            ?: sha256

    val packageSigningCertSha256: String
        get() = selectedDistributionFile?.signingCertSha256?.takeIf { it.isNotBlank() }
            ?: selectedFile?.signingCertSha256?.takeIf { it.isNotBlank() }
            ?: signingCertSha256

    val packageSizeBytes: Long
        get() = selectedDistributionFile?.sizeBytes?.takeIf { it > 0 }
            ?: selectedFile?.sizeBytes?.takeIf { it > 0 }
            ?: sizeBytes

    /**
     * A manifest file chosen only for its play_store mode may have a blank URL, so storeUrl is
     * used then.
     */
    val distributionStoreUrl: String
        get() = selectedDistributionFile?.url?.takeIf { it.isNotBlank() }
            ?: storeUrl

    // First manifest file for the sideload keys that has a URL or points to the Play Store
    val selectedDistributionFile: AppUpdateFile?
        get() {
            // With no manifest there is no selection, so the package getters fall back to
            // selectedFile.
            val files = manifest?.files ?: return null
            // Keys are tried in order, and the early return makes the first matching file win.
            androidUpdateFileKeys("sideload").forEach { key ->
                files[key]?.takeIf { it.url.isNotBlank() || it.updateMode == "play_store" }?.let { return it }
            }
            return null
        }
}
