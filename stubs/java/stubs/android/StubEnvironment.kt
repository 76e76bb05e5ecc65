// Stand-in for the device around the app under Robolectric, set up before each test's application state:
// the local stand-in server (stubs.backend, started once per JVM), the AndroidKeyStore provider, an arm64-v8a
// ABI list, fresh state for the Play Store and credential provider stand-ins, the packaged core `libmihomo.so`
// (the stand-in stubs/core/mihomo_core.py) in the application's nativeLibraryDir, which Robolectric leaves unset
// (see ShadowLoadedApkNativeLibraryDir), and the device's log: ShadowLog writes the app's log lines to
// $STUBS_LOGCAT_FILE, where the `logcat` stand-in (stubs/bin/logcat) reads them. Found by Robolectric through
// META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
package stubs.android

import android.os.Build
import android.os.Process
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.security.KeyStore
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

/**
 * Runs at the start of every test, before Robolectric creates the application.
 */
class StubEnvironment : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        stubs.backend.BackendStub.ensureStarted()
        StubAndroidKeyStore.install()
        ShadowBuild.setSupportedAbis((listOf(ARM64) + Build.SUPPORTED_ABIS.orEmpty().filter { it != ARM64 }).toTypedArray())
        nativeLibraryDir // installs the core, once per JVM
        // The device's log, begun once per JVM.
        if (ShadowLog.stream == null) {
            System.getenv("STUBS_LOGCAT_FILE")?.let { ShadowLog.stream = DeviceLog(File(it).apply { parentFile.mkdirs() }) }
        }
        // Robolectric resets only its own shadows' state; these stand-ins keep theirs in statics.
        PlayStoreBillingClient.reset()
        ShadowCredentialManager.reset()
    }

    /** The log as ShadowLog writes it ("L/Tag: message"), each entry headed with its time and process id. */
    private class DeviceLog(file: File) : PrintStream(FileOutputStream(file), true) {
        override fun println(x: String?) =
            super.println("%s %5d %s".format(LocalDateTime.now().format(LOG_TIME), Process.myPid(), x))
    }

    companion object {
        private const val ARM64 = "arm64-v8a"
        private val LOG_TIME = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")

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
