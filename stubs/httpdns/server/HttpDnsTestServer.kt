// Stand-in for the HTTP-DNS server: a small local server (JDK com.sun.net.httpserver on 127.0.0.1)
// serving the paths of app.dns.DnsServerApi. Every answer comes from the host table it is started
// with, falling back to the system resolver; the request headers it receives are recorded.
package httpdns.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

/** One request the server received; [headers] looks names up case-insensitively. */
class RecordedRequest(val path: String, val params: Map<String, String>, val headers: Map<String, String>)

/**
 * [hosts] maps a host name to its IPs and is read on every request, so a mutable map may be
 * changed while the server runs. Its hosts form the white list. [ttl] (seconds) goes with every
 * answer, [dnUnitSet] names the DN-unit set of every host.
 */
class HttpDnsTestServer(
    private val hosts: Map<String, List<String>>,
    private val ttl: Int = 600,
    private val dnUnitSet: String = "default"
) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    /** The base URL to give HttpDnsConfig. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        // The server lists itself as the one server host, over http (type 0).
        route("/serverlist") { _ -> 200 to "127.0.0.1,$ttl,0" }
        route("/whitelist") { _ -> 200 to hosts.keys.joinToString(",") }
        route("/dns") { r ->
            val ips = ipsOf(r.params["host"].orEmpty())
            if (ips.isEmpty()) 404 to "unknown host" else 200 to (listOf(dnUnitSet) + ips.map { "$it,$ttl" }).joinToString("\n")
        }
        route("/allnet") { r ->
            val ips = ipsOf(r.params["dn"].orEmpty())
            200 to if (ips.isEmpty()) """{"ret":404,"version":1,"errmsg":"unknown host"}"""
            else """{"ret":200,"version":1,"result":{"ttl":$ttl,"ip":"${ips.joinToString(",")}"}}"""
        }
        // Any other path is a page of an app server reached through HTTP-DNS: it names what was asked.
        route("/") { r -> 200 to "page ${r.path} of ${r.headers["Host"]}" }
    }

    fun start() = apply { server.start() }

    override fun close() = server.stop(0)

    private fun ipsOf(host: String): List<String> = hosts[host]
        ?: runCatching { InetAddress.getAllByName(host).map { it.hostAddress } }.getOrDefault(emptyList())

    private fun route(path: String, answer: (RecordedRequest) -> Pair<Int, String>) {
        server.createContext(path) { exchange: HttpExchange ->
            val params = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            exchange.requestHeaders.forEach { (name, values) -> headers[name] = values.joinToString(",") }
            val request = RecordedRequest(exchange.requestURI.path, params, headers).also { requests += it }
            val (code, body) = answer(request)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
