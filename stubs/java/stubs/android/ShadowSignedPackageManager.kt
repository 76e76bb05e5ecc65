// Stand-in for the device's package manager where it reads signatures (Robolectric's has none to read):
// - a package archive (getPackageArchiveInfo) is read for real as Android reads a v1 (JAR) signed package: every
//   entry is read and checked against the signature with the JDK's JarFile, every entry outside META-INF must be
//   signed by the same one signer, and AndroidManifest.xml declares the package name. The PackageInfo carries that
//   name and, with GET_SIGNING_CERTIFICATES, the signer's certificate. An unsigned, partly signed or tampered archive,
//   or one without a manifest, gives null, as Android refuses it;
// - the installed app is signed by the app's signing key (stubs.backend.StoreKey.app, made by keytool at build time).
// A Robolectric shadow of ApplicationPackageManager that keeps Robolectric's own (ShadowApplicationPackageManager).
package stubs.android

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.security.cert.Certificate
import java.util.jar.JarFile
import javax.xml.parsers.DocumentBuilderFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import stubs.backend.StoreKey

/** Shadow of ApplicationPackageManager: Robolectric's, plus package archives read and checked as above. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowSignedPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = runCatching {
        JarFile(archiveFilePath, true).use { jar ->
            val entries = jar.entries().toList().filterNot { it.isDirectory }
            // Reading an entry checks its digest; a tampered one throws SecurityException.
            entries.forEach { entry -> jar.getInputStream(entry).use { it.readAllBytes() } }
            val signer = entries.filterNot { it.name.startsWith("META-INF/") }
                .map { entry -> entry.codeSigners?.map { it.signerCertPath.certificates.first() } }
                .distinct().singleOrNull()?.singleOrNull() ?: return null
            val manifest = jar.getJarEntry("AndroidManifest.xml") ?: return null
            PackageInfo().apply {
                packageName = jar.getInputStream(manifest).use {
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement.getAttribute("package")
                }
                if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) signingInfo = signingInfo(signer)
            }
        }
    }.getOrNull()

    companion object {
        /** Signs the installed app [context] with the app's signing key; called as the application is created. */
        fun signInstalledApp(context: Context) {
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
                signingInfo(StoreKey.app.certificate)
        }

        private fun signingInfo(signer: Certificate): SigningInfo = SigningInfo().also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(signer.encoded)))
        }
    }
}
