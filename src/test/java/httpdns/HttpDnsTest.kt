/*
 * Holds shared helpers and tests for the HTTP-DNS path of a client built with a HeyConfig.
 * heyClient builds a client whose HTTP-DNS config points at a test server and whose background
 * work runs inline. dnsService, httpCarrier, get and poll let tests reach the service, build DAO
 * keys, fetch pages and wait for asynchronous effects. The tests cover host resolution and its
 * TTL, the server host list, the white list and its seven-day expiry, evicting pooled connections
 * when IPs change, and marking IPs by connect result. The other test files in the package use
 * these internal helpers too.
 */
package httpdns

import app.httpdns.HttpDnsDao
import app.httpdns.HttpDnsService
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.okhttp.extension.HeyDnsStub
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dns.DnsType
import dns.RequestAttachInfo
import dns.whitelist.DnsWhiteListManager
import env.HttpDnsConfig
import httpdns.server.HttpDnsTestServer
import iinterface.IDnsReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.StringHelper
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/** Runs the library's background work on the calling thread, so tests need not wait for it. */
internal val inline: ExecutorService = object : AbstractExecutorService() {
    // A task has finished by the time execute returns, so whatever it stored is visible to the
    // caller right after the call that scheduled it.
    override fun execute(command: Runnable) = command.run()
    override fun shutdown() {}
    override fun shutdownNow() = mutableListOf<Runnable>()
    override fun isShutdown() = false
    override fun isTerminated() = false
    override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
}

/** The app's local DNS in these tests: every name is 127.0.0.1. */
internal val loopbackDns = Dns { listOf(InetAddress.getByAddress(it, byteArrayOf(127, 0, 0, 1))) }

/**
 * Points HTTP-DNS at serverUrl with app id 7, region CN and the given built-in white list. setup
 * runs last, so it can override any of these, as allnetClient does. Passing builder lets a test
 * add its own DNS or event listener first.
 */
internal fun heyClient(
    serverUrl: String,
    whiteList: List<String>? = null,
    builder: OkHttpClient.Builder = OkHttpClient.Builder(),
    setup: HeyConfig.() -> Unit = {}
): OkHttpClient {
    val config = HeyConfig(RuntimeEnvironment.getApplication()).apply {
        appId = "7"
        threadPool = inline
        httpDnsConfig = HttpDnsConfig(true, serverUrl, "7", "CN", whiteList)
        setup()
    }
    return builder.heyConfig(config).build()
}

/**
 * Gets the DNS reporter component and casts it to HttpDnsService; heyCenter!! throws on a client
 * that has no center.
 */
internal val OkHttpClient.dnsService get() = heyCenter!!.getComponent(IDnsReporter::class.java) as HttpDnsService

/**
 * Each request carries a fresh RequestAttachInfo tag, and the response is closed once its body is
 * read.
 */
internal fun OkHttpClient.get(url: String): String =
    newCall(Request.Builder().url(url).tag(RequestAttachInfo::class.java, RequestAttachInfo()).build()).execute().use { it.body!!.string() }

/**
 * Re-checks done every 50 ms and throws IllegalStateException if it still fails after 5 s.
 */
internal fun poll(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in 5 s" }
        Thread.sleep(50)
    }
}

/**
 * The normalized carrier that the service keys its DNS rows by, so DAO queries match what the
 * service stored.
 */
internal fun httpCarrier(service: HttpDnsService) = StringHelper.normalize(service.netEnv.appEnv.carrier)

/** A server on 127.0.0.1 whose every answer (code and body) comes from [answer]. */
internal class LocalServer(answer: (HttpExchange) -> Pair<Int, String>) : Closeable {
    // Port 0 lets the system pick a free port, which port reads back.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val (code, body) = answer(ex)
            val bytes = body.toByteArray()
            // Length -1 tells the server there is no body, so the client does not wait for one.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val port get() = server.address.port
    val url get() = "http://127.0.0.1:$port"
    override fun close() = server.stop(0)
}

@RunWith(RobolectricTestRunner::class)
class HttpDnsTest {
    /**
     * A getter, so each use calls obtain with the application context.
     */
    private val dao get() = HttpDnsDao.obtain(RuntimeEnvironment.getApplication())

    @Test
    fun whiteListedHostResolvesThroughHttpDnsUntilItsTtlAndOtherHostsLocally() {
        // ttl = 1 lets the stored answer expire during the test; every IP carries set3.
        HttpDnsTestServer(mapOf("dns3.test" to listOf("127.0.0.1")), ttl = 1, dnUnitSet = "set3").start().use { server ->
            val client = heyClient(server.url)
            val dns = HeyDnsStub.wrap(Dns.SYSTEM, client.heyCenter) as HeyDnsStub
            fun asked() = server.requests.count { it.path == "/dns" && it.params["host"] == "dns3.test" }

            assertEquals(listOf("127.0.0.1"), dns.lookup("dns3.test").map { it.hostAddress })
            assertEquals(DnsType.TYPE_HTTP.value, dns.dnsType)
            // The second lookup is served from the cache, so there is still one request.
            dns.lookup("dns3.test")
            assertEquals(1, asked())
            assertEquals("set3", client.dnsService.getCachedDnUnitSet("dns3.test"))
            val stored = dao.queryIpInfoList("dns3.test", DnsType.TYPE_HTTP, httpCarrier(client.dnsService))!!
            assertEquals(listOf("127.0.0.1 set3"), stored.map { "${it.ip} ${it.dnUnitSet}" })
            // Once the 1 s TTL runs out, a lookup asks the server again, and poll repeats lookups
            // until that second request appears.
            poll { dns.lookup("dns3.test"); asked() == 2 }

            // localhost is not among the server's hosts, so local DNS answers and the server is
            // never asked.
            assertEquals(listOf("127.0.0.1"), dns.lookup("localhost").map { it.hostAddress })
            assertEquals(DnsType.TYPE_LOCAL.value, dns.dnsType)
            assertTrue(server.requests.none { it.params["host"] == "localhost" })
        }
    }

    @Test
    fun serverHostListIsFetchedParsedCachedAndStored() {
        HttpDnsTestServer(mapOf("list4.test" to listOf("127.0.0.1"))).start().use { server ->
            val resolver = heyClient(server.url).dnsService.resolver!!
            fun fetches() = server.requests.count { it.path == "/serverlist" }

            // the white-list pull at start needed the list
            assertEquals(listOf("127.0.0.1 http"), resolver.getServerHosts(server.url)!!.map { "${it.host} ${it.scheme}" })
            // The list request carries the config's region.
            assertEquals("CN", server.requests.first { it.path == "/serverlist" }.params["region"])
            // The list is also stored in the DB, keyed by the server URL.
            assertEquals(listOf("127.0.0.1"), dao.queryServerListByHost(server.url)!!.map { it.host })
            val before = fetches()
            resolver.getServerHosts(server.url)
            // A second call is served from the cache without another fetch.
            assertEquals(before, fetches())
        }
    }

    @Test
    fun badLinesAndEmptyBodiesAreSkippedAndExpiredServerHostsServeUntilFetchedAgain() {
        // Body of the /serverlist answer; null makes the server answer 404, and the initial empty
        // string gives an empty 200.
        val serverList = AtomicReference<String?>("")
        val listFetches = AtomicInteger()
        LocalServer { ex ->
            val uri = ex.requestURI.toString()
            when {
                uri.startsWith("/serverlist") -> listFetches.incrementAndGet().let { serverList.get()?.let { 200 to it } ?: (404 to "") }
                // Both hosts are white-listed, so both go to HTTP-DNS.
                uri.startsWith("/whitelist") -> 200 to "lines.test,empty.test"
                uri.startsWith("/dns?host=lines.test") -> 200 to "setE\n127.0.0.1,60\nnoise\n127.0.0.2,0\n,60\n"
                else -> 200 to ""
            }
        }.use { server ->
            val client = heyClient(server.url)
            val dns = HeyDnsStub.wrap(loopbackDns, client.heyCenter) as HeyDnsStub
            assertEquals(listOf("127.0.0.1"), dns.lookup("lines.test").map { it.hostAddress })
            assertEquals(DnsType.TYPE_HTTP.value, dns.dnsType)
            // an empty answer leaves the host to local DNS
            dns.lookup("empty.test")
            assertEquals(DnsType.TYPE_LOCAL.value, dns.dnsType)

            val resolver = client.dnsService.resolver!!
            // The empty list body yields null.
            assertNull(resolver.getServerHosts(server.url))
            serverList.set("bad\n127.0.0.1,0,0\n127.0.0.1,x,0\n127.0.0.1,600\n\n127.0.0.1,1,1\r\nlocalhost,1,0")
            resolver.getServerHosts(server.url)
            val hosts = resolver.getServerHosts(server.url)!!.map { "${it.host} ${it.scheme} ${it.port}" }
            assertEquals(listOf("127.0.0.1 https 443", "localhost http 80"), hosts)
            assertEquals(2, dao.queryServerListByHost(server.url)!!.size)

            // once expired they are still served while the (now failing) server is asked again
            serverList.set(null)
            val fetched = listFetches.get()
            // Waits until a fetch beyond the count above has been made while the two stored hosts
            // are still returned.
            poll { resolver.getServerHosts(server.url)?.size == 2 && listFetches.get() > fetched }
            // The failed 404 fetch left the DB rows in place.
            assertEquals(2, dao.queryServerListByHost(server.url)!!.size)
        }
    }

    @Test
    fun whiteListStartsBuiltInIsPulledAddedToAndExpiresAfterSevenDays() {
        val hosts = ConcurrentHashMap<String, List<String>>()
        HttpDnsTestServer(hosts).start().use { server ->
            // a fresh install: no white list stored or held in memory yet
            dao.updateWhiteDomainList(emptyList())
            DnsWhiteListManager.obtain(inline).createCore().remove("white_domain_cache_key")
            // inner5.test is the built-in white list.
            val service = heyClient(server.url, listOf("inner5.test")).dnsService
            fun pulls() = server.requests.count { it.path == "/whitelist" }

            // the server's list is still empty, so the built-in one holds
            assertTrue(service.isHostCached("inner5.test"))
            // The server's white list comes from its host map, so adding a host puts it on the
            // pulled list.
            hosts["pulled5.test"] = listOf("127.0.0.1")
            poll { service.isHostCached("pulled5.test") }
            // The pulled list replaces the built-in one rather than adding to it.
            assertFalse(service.isHostCached("inner5.test"))

            val prefs = service.netEnv.prefs
            val pulled = pulls()
            // One minute short of seven days, so resetCache must not pull again.
            prefs.edit().putLong("dn_list_pull_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7) + 60_000).apply()
            service.resetCache()
            assertEquals(pulled, pulls())
            // Exactly seven days old, so resetCache pulls once more.
            prefs.edit().putLong("dn_list_pull_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)).apply()
            service.resetCache()
            assertEquals(pulled + 1, pulls())

            // evictHost adds the host to the white list both in memory and in the DB.
            service.evictHost("added5.test")
            assertTrue(service.isHostCached("added5.test"))
            assertTrue(dao.queryWhiteDomainList().any { it.host == "added5.test" })
        }
    }

    @Test
    fun pooledConnectionsAreEvictedWhenHostIpsChangeOrTheWhiteListIsRefreshed() {
        val hosts = ConcurrentHashMap(mapOf("evict15.test" to listOf("127.0.0.1")))
        HttpDnsTestServer(hosts).start().use { server ->
            val connects = AtomicInteger()
            // Counts connect starts, meaning new connections rather than pooled reuse.
            val counting = OkHttpClient.Builder().eventListenerFactory {
                object : EventListener() {
                    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
                        connects.incrementAndGet()
                    }
                }
            }
            val client = heyClient(server.url, builder = counting)
            val service = client.dnsService
            val port = server.url.substringAfterLast(':')
            val url = "http://evict15.test:$port/x"

            client.get(url)
            client.get(url)
            // The second fetch reused the pooled connection.
            assertEquals(1, connects.get())
            // the white list is pulled again (as GSLB command 5 does): its hosts' connections go
            assertTrue(service.ensureInit(true, true))
            client.get(url)
            assertEquals(2, connects.get())
            // updateHost with unchanged IPs keeps the pooled connection, so the count stays 2.
            service.updateHost("evict15.test", true)
            client.get(url)
            assertEquals(2, connects.get())
            // the server now gives the host another IP as well
            hosts["evict15.test"] = listOf("127.0.0.1", "::1")
            // A changed IP list makes updateHost evict the host's connections, so the next fetch
            // connects a third time.
            service.updateHost("evict15.test", true)
            assertEquals("page /x of evict15.test:$port", client.get(url))
            assertEquals(3, connects.get())
        }
    }

    @Test
    fun connectResultsMarkIpsInTheDbAndAHostWithNoUsableIpIsAskedAgain() {
        HttpDnsTestServer(mapOf("conn9.test" to listOf("127.0.0.1", "::1"))).start().use { server ->
            val client = heyClient(server.url)
            // The same component that dnsService casts, used here through its reporter interface.
            val reporter = client.heyCenter!!.getComponent(IDnsReporter::class.java)!!
            // Stores both IPs for the host in the DB.
            HeyDnsStub.wrap(Dns.SYSTEM, client.heyCenter).lookup("conn9.test")
            // failCount of each stored IP, read from the DB.
            fun failures() = dao.queryIpInfoList("conn9.test", DnsType.TYPE_HTTP, httpCarrier(client.dnsService))!!.associate { it.ip to it.failCount }
            fun asked() = server.requests.count { it.path == "/dns" }

            // A failure raises failCount for that IP only.
            reporter.onConnectResult("conn9.test", null, "127.0.0.1", false, "refused")
            assertEquals(mapOf("127.0.0.1" to 1, "::1" to 0), failures())
            // A success resets it to 0, with no new request to the server.
            reporter.onConnectResult("conn9.test", null, "127.0.0.1", true, "")
            assertEquals(mapOf("127.0.0.1" to 0, "::1" to 0), failures())
            assertEquals(1, asked())
            // The IPv6 address is given in full form yet matches the stored ::1; with both IPs
            // failed, the host is resolved again, making a second /dns request.
            reporter.onConnectResult("conn9.test", null, "0:0:0:0:0:0:0:1", false, "refused")
            reporter.onConnectResult("conn9.test", null, "127.0.0.1", false, "refused")
            assertEquals(2, asked())
        }
    }
}
