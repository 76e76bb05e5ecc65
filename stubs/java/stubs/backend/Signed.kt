// Stands in for the signing side of the app's bootstrap host, CDN manifest host, update hosts and telemetry beacon:
// canonical JSON, Ed25519 signatures ("key-1"), the MetaPayloadSignature envelope and the beacon's HMAC check; and
// for the app's release signing: its key (made by keytool at build time) JAR-signs the update package.
package stubs.backend

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import jdk.security.jarsigner.JarSigner
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

internal fun unb64url(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

/**
 * The app's canonical JSON: object keys sorted by UTF-16 unit, no blanks, numbers as written, strings escaped as
 * kotlinx.serialization prints them (the same escapes the app's canonical form uses).
 */
internal fun canonical(value: JsonElement): String = sortedKeys(value).toString()

private fun sortedKeys(value: JsonElement): JsonElement = when (value) {
    is JsonObject -> JsonObject(value.mapValues { sortedKeys(it.value) }.toSortedMap())
    is JsonArray -> JsonArray(value.map(::sortedKeys))
    else -> value
}

/** The server's run-time signing key (never stored): Ed25519, published to the app as keyring entry "key-1". */
internal class Signer {
    private val pair: KeyPair = KeyPairGenerator.getInstance("Ed25519", "SunEC").generateKeyPair()

    /** The raw 32-byte public key (the X.509 encoding less its 12-byte prefix). */
    val rawPublicKey: ByteArray = pair.public.encoded.let { it.copyOfRange(it.size - 32, it.size) }

    /** Ed25519 signature of [data], base64url without padding. */
    fun sign(data: ByteArray): String =
        b64url(Signature.getInstance("Ed25519", "SunEC").run { initSign(pair.private); update(data); sign() })

    /** [payload] plus a MetaPayloadSignature whose signatureInput is the exact signed JSON. */
    fun metaSigned(payload: JsonObject): JsonObject {
        val input = payload.toString().encodeToByteArray()
        val signature = buildJsonObject {
            put("keyId", "key-1")
            put("algorithm", "Ed25519")
            put("publicKey", b64url(rawPublicKey))
            put("signature", sign(input))
            put("signatureInput", b64url(input))
        }
        return JsonObject(payload + ("signature" to signature))
    }
}

/**
 * A private key and its certificate from a PKCS12 key store keytool made at build time (password "changeit").
 */
class StoreKey(file: File, alias: String) {
    private val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }

    /** The key's certificate. */
    val certificate = store.getCertificate(alias) as X509Certificate
    private val jarSigner = JarSigner.Builder(
        store.getKey(alias, PASSWORD) as PrivateKey,
        CertificateFactory.getInstance("X.509").generateCertPath(listOf(certificate)),
    ).build()

    /** A zip of [entries] signed by this key as jarsigner signs it (v1: META-INF manifest, signature file, block). */
    fun signedJar(entries: Map<String, ByteArray>): ByteArray {
        val unsigned = File.createTempFile("unsigned", ".zip")
        try {
            ZipOutputStream(unsigned.outputStream()).use { zip ->
                entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() }
            }
            return ByteArrayOutputStream().also { out -> ZipFile(unsigned).use { jarSigner.sign(it, out) } }.toByteArray()
        } finally {
            unsigned.delete()
        }
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()

        /** The app's signing key (`stubs.appSigning.keystore`, default target/tls/app-signing.p12, alias "app"). */
        val app: StoreKey by lazy {
            StoreKey(File(System.getProperty("stubs.appSigning.keystore", "target/tls/app-signing.p12")), "app")
        }
    }
}

/** The signed documents the bootstrap, CDN and update hosts serve, built once at start. */
internal class SignedDocuments(seed: JsonObject, private val signer: Signer, dir: File) {
    /** Control bootstrap, signature v2 over every field the code can sign here. */
    val bootstrap: String
    /** CDN checksum manifest, the one URL the bootstrap's manifest list holds. */
    val cdnManifest: String
    /** Update index for the stable channel. */
    val updateIndex: String
    /** The published update: the seed's `update`, with its file's `update_mode`, and the package's bytes. */
    private val update: JsonObject
    private val packageBytes: ByteArray
    private val packageName = seed.str("packageName")
    /** The update package file made at start (signed by the app's key), and its URL path on updates.example. */
    val packageFile: File
    val packagePath: String

    init {
        val signedFields = listOf("schema_version", "signature_version", "canonicalization", "signed_fields",
            "version", "env", "api", "manifest", "resolvers")
        val signedPart = buildJsonObject {
            put("schema_version", 1)
            put("signature_version", 2)
            put("canonicalization", "json-canonical-v1")
            put("signed_fields", JsonArray(signedFields.map(::JsonPrimitive)))
            put("version", seed.long("bootstrapVersion"))
            put("env", "prod")
            put("api", buildJsonArray { add(JsonPrimitive("https://$API_HOST")) })
            put("manifest", buildJsonArray { add(JsonPrimitive(CDN_MANIFEST_URL)) })
            // No resolver can pass the code's blanked placeholder check, so the map stays empty.
            put("resolvers", JsonObject(emptyMap()))
        }
        bootstrap = JsonObject(signedPart + mapOf(
            // The code compares the algorithm with a blanked literal; an empty string is what it accepts.
            "signature_algorithm" to JsonPrimitive(""),
            "signature_key_id" to JsonPrimitive("key-1"),
            "sig_v2" to JsonPrimitive(signer.sign(canonical(signedPart).encodeToByteArray())),
        )).toString()

        val display = buildJsonObject {
            put("version", seed.long("displayVersion"))
            put("servers", seed.getValue("displayServers"))
        }.toString().encodeToByteArray()
        val manifestPart = buildJsonObject {
            put("schema_version", 1)
            put("generated_at", Instant.now().toString())
            put("environment", "prod")
            put("items", buildJsonArray {
                add(buildJsonObject {
                    put("t", 1)
                    put("k", "display")
                    put("p", "display/servers.json")
                    put("v", seed.long("displayVersion"))
                    put("sha", hex(sha256(display)))
                    put("size", display.size)
                })
            })
        }
        cdnManifest = JsonObject(manifestPart + mapOf(
            "signature_algorithm" to JsonPrimitive("Ed25519"),
            "signature_key_id" to JsonPrimitive("key-1"),
            "sig" to JsonPrimitive(signer.sign(canonical(manifestPart).encodeToByteArray())),
        )).toString()

        update = seed.obj("update")
        val version = update.str("version")
        packagePath = "/stable/zalvifen-$version.apk"
        packageFile = File(dir, "update/zalvifen-$version.apk").apply {
            parentFile.mkdirs()
            writeBytes(updatePackage(packageName, version, StoreKey.app))
        }
        packageBytes = packageFile.readBytes()
        updateIndex = signer.metaSigned(buildJsonObject {
            put("schema_version", 1)
            put("channel", "stable")
            put("manifests", buildJsonObject { put(MANIFEST_KEY, "https://$UPDATE_MANIFEST_HOST/stable/$MANIFEST_KEY.json") })
        }).toString()
    }

    /**
     * Signed update manifest for the sideload distribution, its file in [updateMode] ("apk": the package to download;
     * "play_store": no URL, so the app opens its own store page).
     */
    fun updateManifest(updateMode: String): String = signer.metaSigned(buildJsonObject {
        put("schema_version", 1)
        put("platform", "android")
        put("version", update.str("version"))
        put("version_code", update.long("versionCode"))
        put("files", buildJsonObject {
            put(MANIFEST_KEY, buildJsonObject {
                put("url", if (updateMode == "apk") "https://$UPDATE_MANIFEST_HOST$packagePath" else "")
                put("sha256", hex(sha256(packageBytes)))
                put("size_bytes", packageBytes.size)
                put("signing_cert_sha256", hex(sha256(StoreKey.app.certificate.encoded)))
                put("package_name", packageName)
                put("update_mode", updateMode)
            })
        })
        put("release_notes", update.getValue("releaseNotes"))
    }).toString()

    companion object {
        /**
         * A small package of [packageName] [version] signed by [key]: a JAR whose AndroidManifest.xml (plain XML, not
         * Android's binary form) declares the package; it is not installable.
         */
        fun updatePackage(packageName: String, version: String, key: StoreKey): ByteArray = key.signedJar(mapOf(
            "AndroidManifest.xml" to """<manifest package="$packageName"/>""".encodeToByteArray(),
            "stand-in.txt" to "Stand-in update package $version, made at ${Instant.now()}.\n".encodeToByteArray(),
        ))

        const val API_HOST = "v3.app-host.example"
        const val CDN_MANIFEST_URL = "https://assets.bootstrap-host.example/m/manifest.json"
        const val UPDATE_MANIFEST_HOST = "updates.example"
        const val MANIFEST_KEY = "android-sideload-arm64"
    }
}

/**
 * The beacon's check of `X-Sig: v1=<b64url HMAC-SHA256>` over the app's canonical request text, with a 5-minute
 * clock window and one use per nonce. Returns null when the request is authentic, else the reason.
 */
internal class BeaconVerifier(private val secret: ByteArray) {
    private val seenNonces = HashSet<String>()

    /** Checks one request to [path] with [headers] (lower-case names) and raw [body]. */
    @Synchronized
    fun reject(path: String, headers: (String) -> String?, body: ByteArray): String? {
        val appId = headers("x-app-id") ?: return "missing X-App-Id"
        val installId = headers("x-install-id") ?: return "missing X-Install-Id"
        val ts = headers("x-ts")?.toLongOrNull() ?: return "missing X-Ts"
        val nonce = headers("x-nonce") ?: return "missing X-Nonce"
        val sig = headers("x-sig")?.removePrefix("v1=") ?: return "missing X-Sig"
        val text = listOf("v1", "POST", path, "X-App-Id:$appId", "X-Install-Id:$installId", "X-Ts:$ts",
            "X-Nonce:$nonce", "Body-SHA256:${b64url(sha256(body))}").joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(text.encodeToByteArray()) }
        if (!MessageDigest.isEqual(b64url(mac).encodeToByteArray(), sig.encodeToByteArray())) return "bad signature"
        if (Math.abs(System.currentTimeMillis() / 1000 - ts) > 300) return "stale timestamp"
        if (!seenNonces.add(nonce)) return "nonce reused"
        return null
    }
}
