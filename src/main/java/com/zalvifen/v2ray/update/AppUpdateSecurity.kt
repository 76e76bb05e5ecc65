/*
 * Verifies update packages by signing certificate. The installed app's first signer certificate is
 * hashed to lowercase hex SHA-256. A downloaded APK first has its file SHA-256 checked by
 * ArtifactSecurity, then its archive signer certificate is hashed and compared. Both paths choose
 * the signing flag by SDK level, and every failure throws through error.
 */
package com.zalvifen.v2ray.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.zalvifen.v2ray.data.ArtifactSecurity
import java.io.File
import java.security.MessageDigest

internal object AppUpdateSecurity {

    fun installedSigningCertSha256(context: Context): String {
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.P }
                ?: PackageManager.GET_SIGNATURES
        )
        return sha256Hex(packageInfo.signingCertBytes())
    }

    fun verifyDownloadedApk(
        context: Context,
        apkFile: File,
        expectedSha256: String,
        expectedCertSha256: String
    ) {
        ArtifactSecurity.verifySha256(apkFile.readBytes(), expectedSha256, "update APK")
        val packageInfo = context.packageManager.getPackageArchiveInfo(
            apkFile.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.P }
                ?: PackageManager.GET_SIGNATURES
        ) ?: error("Could not read update APK package.")
        val actual = sha256Hex(packageInfo.signingCertBytes())
        val expected = expectedCertSha256.trim().lowercase()
        // A blank expected value skips this check. Otherwise trimming and lowercasing let a padded
        // or uppercase hash match sha256Hex output.
        if (expected.isNotBlank() && !MessageDigest.isEqual(actual.encodeToByteArray(), expected.encodeToByteArray())) {
            error("Update APK signing certificate mismatch.")
        }
    }

    private fun PackageInfo.signingCertBytes(): ByteArray {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            this.signatures
        }
        // Only the first signer is used, and a null or empty list throws.
        return signers?.firstOrNull()?.toByteArray()
            ?: error("Package signing certificate is missing.")
    }

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters.
     */
    private fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
}
