package com.zalvifen.v2ray.api

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** WahooApiClient's own rules, against the local backend stand-in and a test server that answers fixed bodies. */
@RunWith(RobolectricTestRunner::class)
class WahooApiClientTest {
    private val backend = "https://v3.app-host.example"
    private val device = DeviceMetadata("device-1", "android", "Pixel", "en")
    private var fixed: HttpServer? = null

    /** A plain HTTP server on a free port answering every request with [status] and [body]. */
    private fun fixedServer(status: Int, body: String): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.encodeToByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        fixed = server
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun closedPort(): String = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

    @After
    fun stop() {
        fixed?.stop(0)
    }

    private fun signIn(client: WahooApiClient, email: String): AuthTokens = runBlocking {
        assertEquals(0, client.sendCode(email, "en").code)
        client.verify(email, BackendStub.lastCode(email)!!, device)
    }

    @Test
    fun failsOverOnlyOnServerErrorsAndIoFailures(): Unit = runBlocking {
        // A 5xx and a refused connection move on to the next backend.
        assertEquals(0, WahooApiClient(listOf(fixedServer(503, "down"), backend)).sign("a@mail.example", "en").code)
        assertEquals(0, WahooApiClient(listOf(closedPort(), backend)).sign("b@mail.example", "en").code)
        // A 4xx is the final answer: the working backend after it is never asked.
        val notFound = assertThrows(ApiError.Backend::class.java) {
            runBlocking { WahooApiClient(listOf("$backend/missing", backend)).sign("c@mail.example", "en") }
        }
        assertEquals(404, notFound.code)
    }

    @Test
    fun mapsUnauthorizedEnvelopeCodesAndMissingData(): Unit = runBlocking {
        val client = WahooApiClient(backend)
        assertThrows(ApiError.Unauthorized::class.java) { runBlocking { client.user("not-a-token") } }

        val tokens = signIn(client, "rules@mail.example")
        val refused = assertThrows(ApiError.Backend::class.java) {
            runBlocking { client.savePushToken(tokens.accessToken, "", "android", "en") }
        }
        assertEquals(1, refused.code)
        assertEquals("token is required", refused.message)

        assertThrows(ApiError.MissingData::class.java) {
            runBlocking { WahooApiClient(fixedServer(200, """{"code":0}""")).user("token") }
        }
    }

    @Test
    fun signInResultCodesBecomeTheirErrors(): Unit = runBlocking {
        val client = WahooApiClient(backend)
        val email = "devices@mail.example"
        client.sendCode(email, "en")
        val wrong = assertThrows(ApiError.AuthCode::class.java) { runBlocking { client.verify(email, "000000", device) } }
        assertEquals(1, wrong.code)
        // The seeded device limit is 3: a fourth device is refused with the counts the server gives.
        repeat(3) { client.googleSignIn(BackendStub.mintGoogleIdToken(email), device.copy(deviceUUID = "device-$it")) }
        val limited = assertThrows(ApiError.DeviceLimit::class.java) {
            runBlocking { client.googleSignIn(BackendStub.mintGoogleIdToken(email), device.copy(deviceUUID = "device-4")) }
        }
        assertEquals(ApiError.DeviceLimit(3, 3), limited)
    }
}
