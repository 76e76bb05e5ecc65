// Stands in for every HTTPS host the app names (backend API, bootstrap host and mirror, CDN manifest, update index
// and manifest hosts, telemetry beacon): one local server on 127.0.0.1:443, reached through stubs/hosts and trusted
// through target/tls/truststore.p12. It makes its signing key and telemetry secret at start and hands the app-side
// halves to the wahoo-security stand-in through files named by system properties.
package stubs.backend

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.util.concurrent.Executors
import javax.management.InstanceAlreadyExistsException
import javax.management.ObjectName
import javax.management.StandardMBean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The JVM-wide handle of the running server. Robolectric may load this class once per sandbox class loader, so the
 * server registers itself as a platform MBean (one per JVM) and every call below goes through it.
 */
interface BackendControlMBean {
    /** Runs the hook [op] ("lastCode", "mint", "expire", "fail", "play", "update") with [arg]. */
    fun call(op: String, arg: String): String?
}

/** Start and test hooks of the local stand-in server. */
object BackendStub {
    private val name = ObjectName("stubs.backend:type=BackendStub")
    private val beans get() = ManagementFactory.getPlatformMBeanServer()

    /**
     * Starts the server once per JVM (later calls, from any class loader, return at once). Reads the seed
     * (`stubs.backend.seed`, default stubs/backend-seed.json) and the TLS key (`stubs.backend.keystore`, default
     * target/tls/server.p12), writes its files under `stubs.backend.dir` (default target/stubs) and sets the
     * `wahoo.security.signingPublicKeys.file`, `wahoo.security.telemetryHmacSecret.file` and
     * `wahoo.security.trustedSigningCertSha256.file` system properties.
     */
    @JvmStatic
    @Synchronized
    fun ensureStarted() {
        if (beans.isRegistered(name)) return
        // Another test run on this machine may hold the port: wait for it (up to ten minutes) rather than fail.
        var server: HttpsServer? = null
        var attempts = 0
        while (server == null) {
            try {
                server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 64)
            } catch (e: java.net.BindException) {
                if (beans.isRegistered(name)) return // another class loader of this JVM won the race
                if (++attempts > 600) throw IllegalStateException("127.0.0.1:443 is taken by another process.", e)
                Thread.sleep(1_000)
            }
        }
        val dir = File(System.getProperty("stubs.backend.dir", "target/stubs")).absoluteFile.apply { mkdirs() }
        listOf("mail.log", "requests.log").forEach { File(dir, it).writeText("") }
        val seed = Json.parseToJsonElement(File(System.getProperty("stubs.backend.seed", "stubs/backend-seed.json")).readText()).jsonObject
        val signer = Signer()
        val hmacSecret = ByteArray(32).also(SecureRandom()::nextBytes)
        val keyring = File(dir, "signing-public-keys.bin").apply { writeBytes(signer.rawPublicKey) }
        val secretFile = File(dir, "telemetry-hmac-secret.bin").apply { writeBytes(hmacSecret) }
        System.setProperty("wahoo.security.signingPublicKeys.file", keyring.path)
        System.setProperty("wahoo.security.telemetryHmacSecret.file", secretFile.path)
        // The local integrity check trusts the app's own signing certificate.
        val trusted = File(dir, "trusted-signing-cert-sha256.txt").apply { writeText(hex(sha256(StoreKey.app.certificate.encoded)) + "\n") }
        System.setProperty("wahoo.security.trustedSigningCertSha256.file", trusted.path)
        val backend = Backend(seed, dir, signer, hmacSecret)
        server.executor = Executors.newCachedThreadPool { task -> Thread(task, "backend-stub").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            val exchange = Exchange(ex.requestMethod, ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase(),
                ex.requestURI.path, ex.requestURI.rawPath, ex.requestHeaders::getFirst, ex.requestBody.readBytes())
            val reply = runCatching { backend.handle(exchange) }
                .getOrElse { Reply(500, """{"code":500,"message":"${it.javaClass.simpleName}"}""".encodeToByteArray()) }
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        }
        // Bound now, so early connections wait in the backlog; served once the TLS provider is there (see tlsContext).
        if (conscryptPending()) {
            thread(isDaemon = true, name = "backend-stub-start") {
                while (conscryptPending()) Thread.sleep(5)
                server.serve()
            }
        } else {
            server.serve()
        }
        val control = object : BackendControlMBean {
            override fun call(op: String, arg: String): String? = when (op) {
                "lastCode" -> backend.lastCode(arg)
                "mint" -> backend.mintGoogleIdToken(arg)
                "expire" -> null.also { backend.expireAccessTokens() }
                "fail" -> null.also { backend.failNext(arg) }
                "play" -> null.also { backend.recordPlayPurchase(arg.substringBefore(' '), arg.substringAfter(' ')) }
                "update" -> null.also { backend.publishUpdate(arg) }
                else -> error("Unknown hook $op")
            }
        }
        try {
            beans.registerMBean(StandardMBean(control, BackendControlMBean::class.java), name)
        } catch (e: InstanceAlreadyExistsException) {
            server.stop(0)
        }
    }

    /** The code last mailed to [email] (also in target/stubs/mail.log), or null when none is outstanding. */
    @JvmStatic
    fun lastCode(email: String): String? = call("lastCode", email)

    /** A Google ID token for [email] that the server accepts at app/auth/google/credential (valid one hour). */
    @JvmStatic
    fun mintGoogleIdToken(email: String): String = call("mint", email)!!

    /** Expires every access token now: the next authenticated call gets HTTP 401 and the app must refresh. */
    @JvmStatic
    fun expireAccessTokens() {
        call("expire", "")
    }

    /**
     * Tells the server's Google Play records that [token] paid for [productId]. The Play Store stand-in calls this
     * for a flow a test set paid; the server refuses every other receipt.
     */
    @JvmStatic
    fun recordPlayPurchase(token: String, productId: String) {
        call("play", "$token $productId")
    }

    /** Makes the next request to [path] fail with HTTP 503 (the backend unreachable for that one call). */
    @JvmStatic
    fun failNext(path: String) {
        call("fail", path)
    }

    /**
     * Publishes the same update with its manifest file's `update_mode` [mode] ("play_store": the app sends the user
     * to the store; "apk", the seed's: it downloads the package), signed as every manifest is.
     */
    @JvmStatic
    fun publishUpdate(mode: String) {
        call("update", mode)
    }

    private fun call(op: String, arg: String): String? {
        ensureStarted()
        return beans.invoke(name, "call", arrayOf(op, arg), arrayOf(String::class.java.name, String::class.java.name)) as String?
    }

    private fun HttpsServer.serve() {
        httpsConfigurator = HttpsConfigurator(tlsContext())
        start()
    }

    // Under Robolectric (Conscrypt on the class path) the server waits until Robolectric has installed Conscrypt,
    // which happens after the stand-ins' setup hook.
    private fun conscryptPending(): Boolean =
        Security.getProvider("Conscrypt") == null && runCatching { Class.forName("org.conscrypt.OpenSSLProvider") }.isSuccess

    // Robolectric installs Conscrypt first, and SunJSSE then fails its handshakes; outside Robolectric the JDK's is used.
    private fun tlsContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("stubs.backend.keystore", "target/tls/server.p12")).inputStream().use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance("PKIX").apply { init(keyStore, password) }
        val context = if (Security.getProvider("Conscrypt") != null) SSLContext.getInstance("TLS", "Conscrypt") else SSLContext.getInstance("TLS")
        return context.apply { init(keys.keyManagers, null, null) }
    }

    /** Runs the server until the process is stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        // Alone, with no Robolectric to put Conscrypt first, it is installed here as Robolectric does.
        Security.insertProviderAt(org.conscrypt.Conscrypt.newProvider(), 1)
        ensureStarted()
        println("Stand-in server on https://127.0.0.1:443; files in ${File(System.getProperty("stubs.backend.dir", "target/stubs")).absolutePath}")
        Thread.currentThread().join()
    }
}
