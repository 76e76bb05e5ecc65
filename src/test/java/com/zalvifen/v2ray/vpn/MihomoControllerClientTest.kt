/*
 * Runs MihomoControllerClient against a JDK HttpServer on a loopback port the OS picks, answering
 * the traffic, group and delay paths, and checks the Mbps conversion, the empty sample on a
 * refused secret and which nodes top-K probes.
 */
package com.zalvifen.v2ray.vpn

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MihomoControllerClientTest {
    private val delays = mapOf("Node-IPv6 7" to 0, "node 1" to 180, "node 2" to 95, "node 10" to 20)

    /** A controller that answers only the bearer secret "s". */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8")
            val body = when {
                // The secret is checked before the path, so a wrong one gets 401 with an empty
                // body everywhere.
                exchange.requestHeaders.getFirst("Authorization") != "Bearer s" -> null
                path == "/traffic" -> "{\"up\":125000,\"down\":250000}\n{\"up\":1,\"down\":1}\n"
                path == "/proxies/PROXY" ->
                    """{"all":["DIRECT","node 2","REJECT","node 10","Node-IPv6 7","node 1"," "]}"""
                // With topK = 3 the probes give 0, 180 and 95 and the result is 95: zero counts as
                // failed and node 10's 20 is never asked for.
                path.endsWith("/delay") -> """{"delay":${delays[path.removeSurrounding("/proxies/", "/delay")]}}"""
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 401 else 200, 0)
            exchange.responseBody.use { it.write(body.orEmpty().toByteArray()) }
        }
        start()
    }
    private val address = "127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun trafficAndTopKDelayComeFromTheControllerWithTheSecret() = runBlocking {
        val client = MihomoControllerClient()
        // Only the stream's first line is read; 125,000 bytes/s is 1 Mbps.
        assertEquals(MihomoTrafficSample(1.0, 2.0), client.trafficSample(address, "s"))
        assertEquals(MihomoTrafficSample(), client.trafficSample(address, "wrong"))
        // IPv6 first, then by number: the three probed are Node-IPv6 7 (fails), node 1 and node 2.
        assertEquals(95L, client.measureTopKDelay(address, "s", "PROXY", topK = 3))
    }
}
