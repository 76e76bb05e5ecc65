// Stand-in for the device around the app under Robolectric, set up before each test's application state:
// the local stand-in server (stubs.backend, started once per JVM), the AndroidKeyStore provider, an arm64-v8a
// ABI list, fresh state for the Play Store and credential provider stand-ins, and the packaged core `libmihomo.so`
// (the stand-in stubs/core/mihomo_core.py) in the application's nativeLibraryDir, which Robolectric leaves unset;
// see ShadowLoadedApkNativeLibraryDir. Found by Robolectric through
// META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
package stubs.android

import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowBuild

/**
 * Runs at the start of every test, before Robolectric creates the application.
 */
class StubEnvironment : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        stubs.backend.BackendStub.ensureStarted()
        StubAndroidKeyStore.install()
        ShadowBuild.setSupportedAbis((listOf(ARM64) + Build.SUPPORTED_ABIS.orEmpty().filter { it != ARM64 }).toTypedArray())
        nativeLibraryDir // installs the core, once per JVM
        // Robolectric resets only its own shadows' state; these stand-ins keep theirs in statics.
        PlayStoreBillingClient.reset()
        ShadowCredentialManager.reset()
    }

    companion object {
        private const val ARM64 = "arm64-v8a"

        /**
         * The application's nativeLibraryDir, one per JVM: it holds the executable core `libmihomo.so`, and
         * beside it what the core resolves and trusts as the JVM does: a copy of the hosts file
         * (`jdk.net.hosts.file`) as `hosts` and the trust store's certificates (`javax.net.ssl.trustStore`) as
         * `ca.pem`.
         */
        val nativeLibraryDir: File by lazy {
            Files.createTempDirectory("nativeLibraryDir").toFile().apply {
                deleteOnExit()
                val core = File(this, "libmihomo.so")
                StubEnvironment::class.java.getResourceAsStream("/stubs/core/mihomo_core.py")!!.use { input ->
                    core.outputStream().use { input.copyTo(it) }
                }
                core.setExecutable(true)
                System.getProperty("jdk.net.hosts.file")?.let { File(it).copyTo(File(this, "hosts")) }
                trustedCertificatesPem()?.let { File(this, "ca.pem").writeText(it) }
                listFiles()!!.forEach { it.deleteOnExit() }
            }
        }

        private fun trustedCertificatesPem(): String? {
            val path = System.getProperty("javax.net.ssl.trustStore")?.takeIf { File(it).isFile } ?: return null
            val store = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType") ?: KeyStore.getDefaultType())
            FileInputStream(path).use { store.load(it, System.getProperty("javax.net.ssl.trustStorePassword")?.toCharArray()) }
            val encoder = Base64.getMimeEncoder(64, "\n".toByteArray())
            return store.aliases().toList().mapNotNull(store::getCertificate).joinToString("") {
                "-----BEGIN CERTIFICATE-----\n${encoder.encodeToString(it.encoded)}\n-----END CERTIFICATE-----\n"
            }
        }
    }
}
