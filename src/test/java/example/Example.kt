package example

import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.sun.net.httpserver.HttpServer
import dns.DnsType
import dns.RequestAttachInfo
import env.HttpDnsConfig
import httpdns.server.HttpDnsTestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The app's part, played under Robolectric: an HTTP-DNS server (the stand-in) and a page server on
 * 127.0.0.1, a client built with a HeyConfig, and one page fetched by a name only HTTP-DNS knows.
 * Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun fetchPageByHttpDnsName() {
        val received = mutableMapOf<String, String?>()
        val page = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        page.createContext("/") { exchange ->
            listOf("TAP-SET", "TAP-GSLB", "Route-Data").forEach { received[it] = exchange.requestHeaders.getFirst(it) }
            // The Host header echoes the URL's name and port, not the resolved IP.
            val body = "hello from ${exchange.requestHeaders.getFirst("Host")}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        page.start()
        val dnsServer = HttpDnsTestServer(mapOf("shop.example.test" to listOf("127.0.0.1"))).start()

        val config = HeyConfig(RuntimeEnvironment.getApplication()).apply {
            appId = "example"
            // The final list names shop.example.test as the built-in white-list host that HTTP-DNS
            // resolves.
            httpDnsConfig = HttpDnsConfig(true, dnsServer.url, "example", "CN", listOf("shop.example.test"))
        }
        var resolved = ""
        val client = OkHttpClient.Builder().heyConfig(config)
            .eventListenerFactory {
                object : EventListener() {
                    override fun connectionAcquired(call: Call, connection: Connection) {
                        val route = connection.route()
                        // Overwritten on each connection, so it shows the last call;
                        // DnsType.fromCode turns the route's numeric type into its name.
                        resolved = "${route.socketAddress().address.hostAddress} (dnsType ${DnsType.fromCode(route.dnsType)})"
                    }
                }
            }
            .build()

        val request = Request.Builder().url("http://shop.example.test:${page.address.port}/")
            .tag(RequestAttachInfo::class.java, RequestAttachInfo()).build()
        // the second fetch carries the DN-unit set that the first lookup stored (TAP-SET)
        repeat(2) {
            val response = client.newCall(request).execute()
            println("response: ${response.code} ${response.body?.string()}")
            println("resolved: $resolved")
            println("headers the server received: $received")
            assertEquals(200, response.code)
        }
        dnsServer.close()
        page.stop(0)

        // Read after both servers stop; the values were captured while the calls ran.
        assertEquals("default", received["TAP-SET"])
        // The loopback address paired with TYPE_HTTP shows the connection used the HTTP-DNS answer
        // and not local DNS.
        assertEquals("127.0.0.1 (dnsType TYPE_HTTP)", resolved)
    }
}
