// Stand-in for the AndroidKeyStore provider (absent under Robolectric) as EncryptedSharedPreferences uses it:
// a KeyStore of secret keys and KeyGenerators for AES and HmacSHA256 that create keys under the
// KeyGenParameterSpec's alias. Keys live in memory; they are dropped at each install, as the app's data is.
package stubs.android

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Installs the provider. Security is JVM-wide while these classes belong to one sandbox, so each test's setup
 * installs it anew.
 */
object StubAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"
    private val keys: MutableMap<String, Key> = ConcurrentHashMap()

    /** Replaces any earlier AndroidKeyStore provider with an empty one. */
    fun install() {
        keys.clear()
        Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            putService(service("KeyStore", NAME) { Store() })
            putService(service("KeyGenerator", "AES") { Generator("AES") })
            putService(service("KeyGenerator", "HmacSHA256") { Generator("HmacSHA256") })
        }

        private fun service(type: String, algorithm: String, create: () -> Any) =
            object : Service(this, type, algorithm, "stubs.android.$type.$algorithm", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            }
    }

    /** Reads the KeyGenParameterSpec by reflection: the spec's class belongs to the current sandbox. */
    private class Generator(private val algorithm: String) : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), algorithm).also { keys[alias] = it }
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) =
            (keys[alias] as? SecretKey)?.let(KeyStore::SecretKeyEntry)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw KeyStoreException("Only secret keys")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("Only secret keys")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
