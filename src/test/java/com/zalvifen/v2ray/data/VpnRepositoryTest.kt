/*
 * Drives the repository and other objects that AppContainer builds against the stub backend.
 * Together the tests cover email sign-in and the stored session, token refresh and sign-out,
 * falling back to a cached user, the signed control bootstrap, and the update policy. Each test
 * signs in with its own email, so backend accounts stay apart. member reads private container
 * fields by reflection, so the checks run on the same instances the app uses. refusal runs a
 * suspend block, requires it to throw IllegalStateException and returns that exception's message.
 */
package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.AppContainer
import com.zalvifen.v2ray.ZalviFenApplication
import com.zalvifen.v2ray.api.ApiError
import com.zalvifen.v2ray.api.AppUpdateFile
import com.zalvifen.v2ray.api.AppUpdateManifest
import com.zalvifen.v2ray.api.DeviceMetadata
import com.zalvifen.v2ray.api.UserInfo
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.diagnostics.ConnectionFailureException
import com.zalvifen.v2ray.session.SessionStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStub

/** The data layer's jobs through the objects AppContainer builds, against the local stand-in server. */
@RunWith(RobolectricTestRunner::class)
class VpnRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as ZalviFenApplication
    private val repository = app.container.repository
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The language parameter lets a test choose the language of the backend's error messages.
     */
    private fun device(language: String = "en") = DeviceMetadata("device-1", "android", "Pixel", language)

    /** A private member of the container: the very object the app uses. */
    private inline fun <reified T> AppContainer.member(name: String): T =
        AppContainer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * lastCode reads the code the stub backend issued for this email, so requestCode must run
     * before it.
     */
    private suspend fun signIn(email: String) {
        repository.requestCode(email, "en")
        repository.verify(email, BackendStub.lastCode(email)!!, device())
    }

    /**
     * If the block throws nothing, or throws another type, assertThrows fails the test.
     */
    private fun refusal(block: suspend () -> Unit): String? =
        assertThrows(IllegalStateException::class.java) { runBlocking { block() } }.message

    @Test
    fun emailSignInStoresTheSessionAndRefusesBadInput(): Unit = runBlocking {
        // A malformed address is refused with an English message, because the request passes "en".
        assertEquals("Enter a valid email address.", refusal { repository.requestCode("a@@mail.example", "en") })
        // A blocked domain is refused, and the message is in the zh-CN language given with the
        // request.
        assertEquals("此邮箱域名不可用。", refusal { repository.requestCode("a@blocked.example", "zh-CN") })
        val email = "signin@mail.example"
        // The surrounding spaces are dropped before sending, because lastCode(email) and verify
        // below find the code under the bare address.
        repository.requestCode(" $email ", "en")
        // A wrong code is refused in the zh-TW language taken from the device metadata.
        assertEquals("驗證碼不正確。", refusal { repository.verify(email, "wrong", device("zh-TW")) })
        // A failed verify stores no session.
        assertNull(repository.tokens.first())

        repository.verify(email, BackendStub.lastCode(email)!!, device())
        val tokens = repository.tokens.first()!!
        // Stored, not only held: a store opened afresh (as after a restart) reads the same session.
        assertEquals(tokens, SessionStore(app, json).tokens.first())
        // user() uses the stored session's access token.
        assertEquals(email, repository.user().email)
    }

    @Test
    fun expiredAccessIsRefreshedAndARefusedRefreshSignsOut(): Unit = runBlocking {
        signIn("refresh@mail.example")
        val first = repository.tokens.first()!!
        BackendStub.expireAccessTokens()
        // After the backend expires access tokens, user() still succeeds because the repository
        // refreshes first.
        assertEquals("refresh@mail.example", repository.user().email)
        val second = repository.tokens.first()!!
        // Refreshing rotates the refresh token, and the new pair replaces the stored one.
        assertNotEquals(first.refreshToken, second.refreshToken)

        // The session is rotated elsewhere, so the stored refresh token is no longer valid.
        WahooApiClient(BuiltInAppApi.urls).refresh(second.refreshToken)
        // Here the stored refresh token is refused, so user() fails as Unauthorized.
        assertThrows(ApiError.Unauthorized::class.java) { runBlocking { repository.user() } }
        // That refusal clears the stored tokens, which signs the user out.
        assertNull(repository.tokens.first())
    }

    @Test
    fun userFallsBackToTheCacheWhenTheServerFails(): Unit = runBlocking {
        signIn("cached@mail.example")
        // Nothing cached yet: the server's error itself.
        BackendStub.failNext("/app/user")
        // failNext makes only the next /app/user request fail, here with 503.
        assertEquals(503, assertThrows(ApiError.Backend::class.java) { runBlocking { repository.user() } }.code)
        val user = repository.user()
        // A successful user() fills the cache.
        assertEquals(user, repository.cachedUser())
        BackendStub.failNext("/app/user")
        // Once the cache holds a user, the next server failure returns the cached user instead of
        // the error.
        assertEquals(user, repository.user())
    }

    @Test
    fun bootstrapIsFetchedVerifiedAndCachedAndATamperedCopyRefused(): Unit = runBlocking {
        val manager = app.container.member<ControlBootstrapManager>("controlBootstrapManager")
        val cache = app.container.member<RuntimeCache>("runtimeCache")
        // Asking for the base URLs fetches the bootstrap and leaves it in the cache, which the
        // next line reads.
        assertEquals(BuiltInAppApi.urls, manager.apiBaseUrls())
        val fetched = cache.readControlBootstrap()!!
        // The raw JSON is cached alongside the parsed copy, and it decodes to the same object.
        assertEquals(fetched, json.decodeFromString(ControlBootstrap.serializer(), cache.readControlBootstrapJson()!!))

        // A cached copy with one changed field fails verification: the signed one is fetched again and replaces it.
        cache.writeControlBootstrap(fetched.copy(version = 9, api = listOf("https://elsewhere.example")))
        // current() refuses the altered cached copy and returns the signed one.
        assertEquals(fetched, manager.current())
        // The refetched bootstrap also overwrites the altered copy in the cache.
        assertEquals(fetched, cache.readControlBootstrap())

        // The server list: the bootstrap's manifest URL gives a verified CDN manifest, and the artifact URL ends at
        // the blanked resolver table.
        signIn("servers@mail.example")
        val failure = assertThrows(ConnectionFailureException::class.java) { runBlocking { repository.vpnNodes(false) } }
        // The failure records the stage at which it stopped, and carries the resolver error as its
        // cause.
        assertEquals("DISPLAY_RESOURCE", failure.stage)
        assertEquals("Unknown bootstrap resolver.", failure.cause?.message)
        // The manifest step finished before the failure, since its JSON is cached.
        assertNotNull(cache.readRuntimeManifestJson())
    }

    @Test
    fun updateCheckFollowsTheSignedIndexToThePackage(): Unit = runBlocking {
        val policy = repository.appVersionPolicy(app.packageName, "")
        assertTrue(policy.updateAvailable)
        assertEquals("https://updates.example/stable/android-sideload-arm64.json", policy.manifestUrl)
        // The package is read from the stub directory, taken from the system property or from
        // target/stubs by default. Its digest must equal the one in the policy.
        val packageFile = File(System.getProperty("stubs.backend.dir", "target/stubs"), "update/" + policy.packageUrl.substringAfterLast('/'))
        assertEquals(ArtifactSecurity.sha256Hex(packageFile.readBytes()), policy.packageSha256)
        // The cached policy matches the fetched one in every field except manifestUrl, which is
        // not kept.
        assertEquals(policy.copy(manifestUrl = ""), repository.cachedAppVersionPolicy(app.packageName))
    }

    @Test
    fun updateModeManifestUrlAndStorageTierRules() {
        val key = androidDistribution().manifestKey
        // Builds a manifest from key-to-mode pairs and returns the update mode the resulting
        // policy picks.
        fun mode(vararg files: Pair<String, String>) =
            AppUpdateManifest(files = files.associate { (k, m) -> k to AppUpdateFile(updateMode = m) }).toAppVersionPolicy("", "").updateMode
        assertEquals("play_store", mode(key to "play_store"))
        // Only the entry under this build's manifest key counts. A blank mode there yields "apk",
        // even when another key says play_store.
        assertEquals("apk", mode("android-play-arm64" to "play_store", key to " "))

        val policy = AppUpdateManifestUrlPolicy.Production
        // The production policy accepts an https URL on the expected host, with the channel as its
        // path and the manifest key plus .json as its file.
        policy.validate("https://updates.example/stable/$key.json", "stable", key)
        // A different host, an added query string and a different channel path are each refused,
        // each with its own message.
        mapOf(
            "https://update.vendor.example/stable/$key.json" to "Invalid app update manifest host.",
            "https://updates.example/stable/$key.json?v=2" to "Invalid app update manifest URL.",
            "https://updates.example/dev/$key.json" to "Invalid app update manifest path.",
        ).forEach { (url, message) ->
            assertEquals(message, assertThrows(IllegalStateException::class.java) { policy.validate(url, "stable", key) }.message)
        }

        fun user(group: Int) = UserInfo(1, "", "", usergroup = group, status = 1, dataPlan = 0, d = 0, u = 0, expireTime = 0)
        // A null user and usergroup 0 both map to trial, 1 maps to paid and 2 to super.
        assertEquals(listOf("trial", "trial", "paid", "super"), listOf(null, user(0), user(1), user(2)).map { it.storageTier() })
    }
}
