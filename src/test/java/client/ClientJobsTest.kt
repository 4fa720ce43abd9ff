/*
 * Robolectric tests that drive a heyConfig-built OkHttpClient against HttpServer instances on
 * 127.0.0.1. Each server hit is recorded with its path, request headers and client port, and each
 * call_stat event from the statistics callback is queued. The tests check several behaviours:
 * failure reports gated by ConnectionQuality, retries on 389 and 399 answers, connection eviction
 * after a 500, connect retries bounded by RetryCountProvider, the speed limit and call statistics.
 * JUnit builds a fresh instance for each test, so the servers, hits and events start empty every
 * time.
 */
package client

import android.content.Context
import android.os.SystemClock
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import component.ConnectionFailureReporter
import component.ConnectionQuality
import contract.RetryCountProvider
import dns.RequestAttachInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ClientJobsTest {

    /**
     * remotePort is the client side of the socket, so equal ports across hits mean one kept-alive
     * connection was reused.
     */
    private class Hit(val path: String, val headers: Headers, val remotePort: Int)

    /**
     * Every test server and the closed port are bound to this loopback address only.
     */
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val servers = mutableListOf<HttpServer>()
    /**
     * Filled by the server's handler thread while the test thread reads it, hence the concurrent
     * list.
     */
    private val hits = CopyOnWriteArrayList<Hit>()
    /**
     * A blocking queue so that tests can wait up to five seconds for a statistic that arrives off
     * the test thread.
     */
    private val events = LinkedBlockingQueue<Pair<String, Map<String, String>>>()
    /**
     * Keeps only call_stat events, keyed as "serviceCode/categoryId", for example
     * "1000/net_okhttp".
     */
    private val callback = object : StatisticCallback {
        override fun recordCustomEvent(context: Context, serviceCode: Int, categoryId: String, eventId: String, map: Map<String, String>) {
            if (eventId == "call_stat") events += "$serviceCode/$categoryId" to map
        }
    }

    /**
     * Stops every server that serve started, with no grace delay, so no listener outlives its
     * test.
     */
    @After
    fun stop() = servers.forEach { it.stop(0) }

    /** An app server on 127.0.0.1; [answer] gives code, headers and body; returns its port. */
    private fun serve(answer: (HttpExchange) -> Triple<Int, Map<String, String>, ByteArray>): Int {
        // Port 0 makes the system pick a free port, and a backlog of 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        // The root context matches every request path, so one handler answers all of them.
        server.createContext("/") { ex ->
            hits += Hit(ex.requestURI.path, ex.requestHeaders, ex.remoteAddress.port)
            val (code, headers, body) = answer(ex)
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            // A length of -1 sends no body, which suits codes such as 399 with an empty answer;
            // otherwise the exact length is declared.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            // Closing the response stream completes the exchange.
            ex.responseBody.use { it.write(body) }
        }
        // Tracked here so that stop can shut it down after the test.
        servers += server.apply { start() }
        return server.address.port
    }

    /**
     * A plain answer with no extra headers, which defaults to 200 "ok".
     */
    private fun page(code: Int = 200, body: String = "ok") = Triple(code, emptyMap<String, String>(), body.toByteArray())

    /**
     * Binds a free port and closes it at once, so a connect to it is refused with
     * ConnectException.
     */
    private fun closedPort() = ServerSocket(0, 1, loopback).use { it.localPort }

    /**
     * appId and the statistics config go into HeyConfig. more lets a test add builder settings
     * such as dns, speedLimit or an event listener.
     */
    private fun client(stats: HttpStatConfig = HttpStatConfig(), more: OkHttpClient.Builder.() -> Unit = {}) =
        OkHttpClient.Builder().heyConfig(HeyConfig(RuntimeEnvironment.getApplication()).apply {
            appId = "7"
            statConfig = stats
        }).apply(more).build()

    /**
     * Every request carries a RequestAttachInfo tag. The connect retry test shows that retries
     * depend on this tag.
     */
    private fun get(client: OkHttpClient, url: String): Response =
        client.newCall(Request.Builder().url(url).tag(RequestAttachInfo::class.java, RequestAttachInfo()).build()).execute()

    @Test
    fun failuresReachTheReporterOnlyWhileQualityIsEnabled() {
        // /down answers 503 and every other path answers 200.
        val port = serve { page(if (it.requestURI.path == "/down") 503 else 200) }
        val closed = closedPort()
        val client = client()
        // Read on each isEnabled call, so flipping it later changes the behaviour of the same
        // client.
        var enabled = true
        val reports = CopyOnWriteArrayList<String>()
        client.heyCenter!!.regComponent(ConnectionQuality::class.java, object : ConnectionQuality {
            override fun isEnabled() = enabled
        })
        client.heyCenter!!.regComponent(ConnectionFailureReporter::class.java, object : ConnectionFailureReporter {
            override fun report(host: String, port: Int, ip: String, ignoreFailCount: Boolean, exceptionName: String) {
                reports += "$host:$port ip=$ip ignore=$ignoreFailCount $exceptionName"
            }
        })

        // A refused connection must surface to the caller as ConnectException.
        assertThrows(ConnectException::class.java) { get(client, "http://127.0.0.1:$closed/") }
        get(client, "http://127.0.0.1:$port/down").close()
        get(client, "http://127.0.0.1:$port/up").close()
        // Three calls give three reports, including the successful one.
        assertEquals(3, reports.size)
        // No connection was made, so the ip field is empty; startsWith allows extra text after the
        // exception name.
        assertTrue(reports[0], reports[0].startsWith("127.0.0.1:$closed ip= ignore=false java.net.ConnectException"))
        // A 503 is reported as "rsp code 503" with ignoreFailCount false.
        assertEquals("127.0.0.1:$port ip=127.0.0.1 ignore=false rsp code 503", reports[1])
        // A 200 is reported too, but with ignoreFailCount true.
        assertEquals("127.0.0.1:$port ip=127.0.0.1 ignore=true rsp code 200", reports[2])

        // From here ConnectionQuality says disabled, so neither failure below may add a report.
        enabled = false
        assertThrows(ConnectException::class.java) { get(client, "http://127.0.0.1:$closed/") }
        get(client, "http://127.0.0.1:$port/down").close()
        // The count is still three, so neither the refused connect nor the 503 was reported.
        assertEquals(3, reports.size)
    }

    /**
     * A 389 answer must be retried once, then returned to the caller. A 399 must be retried once
     * against the IP named in TAP-RETRY-IP, and a second 399 must fail the call.
     */
    @Test
    fun limitedAnd399ResponsesAreRetriedOnceAndA399GoesToTheNamedIp() {
        // /limited always answers 389. /moved answers 399 with TAP-RETRY-IP until a request
        // carries MAX-RETRY, then "retried". Any other path, here /stuck, always answers 399.
        val port = serve {
            when {
                it.requestURI.path == "/limited" -> page(389)
                it.requestURI.path == "/moved" && it.requestHeaders.getFirst("MAX-RETRY") == null ->
                    Triple(399, mapOf("TAP-RETRY-IP" to "127.0.0.1"), ByteArray(0))
                it.requestURI.path == "/moved" -> page(body = "retried")
                else -> Triple(399, mapOf("TAP-RETRY-IP" to "127.0.0.1"), ByteArray(0))
            }
        }
        // Counts how often the client asks the Dns, so the test can check that the 399 retry skips
        // resolution.
        val lookups = AtomicInteger()
        val limited = CopyOnWriteArrayList<String>()
        // The custom Dns resolves any host, such as retry.test, to loopback and counts each
        // lookup.
        val client = client { dns(Dns { lookups.incrementAndGet(); listOf(loopback) }) }
        // maxRetryCount 0 still lets the 389 retry happen once. onLimited records the host of each
        // 389.
        client.heyCenter!!.regComponent(RetryCountProvider::class.java, object : RetryCountProvider {
            override fun onLimited(host: String) { limited += host }
            override fun maxRetryCount(host: String) = 0
        })

        // The second 389 is handed to the caller rather than retried again.
        assertEquals(389, get(client, "http://retry.test:$port/limited").use { it.code })
        // The first request plus one retry make two hits on /limited.
        assertEquals(2, hits.count { it.path == "/limited" })
        // onLimited runs once per 389 answer, so it runs twice.
        assertEquals(listOf("retry.test", "retry.test"), limited)

        // Dropping pooled connections and resetting the counter means only the /moved call's
        // lookups are counted.
        client.connectionPool().evictAll()
        lookups.set(0)
        // The first 399 is retried, and the retry gets the "retried" body.
        assertEquals("retried", get(client, "http://retry.test:$port/moved").use { it.body!!.string() })
        // The last hit is the retried request, which carries the retry headers.
        val retry = hits.last()
        // The retry echoes the IP the server named.
        assertEquals("127.0.0.1", retry.headers.getFirst("TAP-RETRY-IP"))
        // MAX-RETRY "TRUE" marks the retry, which is what makes the server answer normally.
        assertEquals("TRUE", retry.headers.getFirst("MAX-RETRY"))
        // Last-Ip holds the address the first attempt connected to.
        assertEquals("127.0.0.1", retry.headers.getFirst("Last-Ip"))
        // the retry connected to the named IP without asking the Dns again
        assertEquals(1, lookups.get())

        // /stuck answers 399 every time, so after one retry the call fails with
        // InterruptedIOException.
        val e = assertThrows(InterruptedIOException::class.java) { get(client, "http://retry.test:$port/stuck") }
        // The exact message text of the failure is checked.
        assertEquals("399 cant't retry more than once", e.message)
        // The first attempt and a single retry make two hits on /stuck.
        assertEquals(2, hits.count { it.path == "/stuck" })
    }

    @Test
    fun serverErrorEvictsTheConnectionAndConnectRetriesFollowTheProvider() {
        // /fail answers 500 and every other path answers 200.
        val port = serve { page(if (it.requestURI.path == "/fail") 500 else 200) }
        val client = client()
        // Each body is read fully so that the connection goes back to the pool before the next
        // call.
        listOf("/ok", "/ok", "/fail", "/ok").forEach { get(client, "http://127.0.0.1:$port$it").use { r -> r.body!!.string() } }
        val ports = hits.map { it.remotePort }
        // The first three hits, the 500 included, share one client port, so they used one
        // kept-alive connection.
        assertEquals(listOf(ports[0], ports[0], ports[0]), ports.take(3))
        // The call after the 500 arrives from a new port, so the connection that carried the 500
        // was not reused.
        assertNotEquals(ports[2], ports[3])

        val closed = closedPort()
        // Counts connectStart events across the three cases and is reset before each.
        val attempts = AtomicInteger()
        // One factory is shared by every client built in the loop.
        val counter = EventListener.Factory {
            object : EventListener() {
                override fun connectStart(call: com.heytap.nearx.okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
                    // a retry loop fails the test at once instead of hanging it
                    check(attempts.incrementAndGet() <= 5) { "still retrying" }
                }
            }
        }
        // with no RequestAttachInfo the count has nowhere to live, so no connect retry
        for ((retryOnFailure, tag, expected) in listOf(Triple(true, RequestAttachInfo(), 3), Triple(false, RequestAttachInfo(), 1), Triple(true, null, 1))) {
            // Each case builds a new client with the counting listener and its own
            // retryOnConnectionFailure setting.
            val c = client { eventListenerFactory(counter); retryOnConnectionFailure(retryOnFailure) }
            // maxRetryCount 2 gives at most 1 + 2 = 3 attempts, which is the expected count when
            // retries are on and the tag is present.
            c.heyCenter!!.regComponent(RetryCountProvider::class.java, object : RetryCountProvider {
                override fun onLimited(host: String) {}
                override fun maxRetryCount(host: String) = 2
            })
            attempts.set(0)
            // A null tag means the request carries no RequestAttachInfo, and the expected count is
            // a single attempt.
            val request = Request.Builder().url("http://127.0.0.1:$closed/").tag(RequestAttachInfo::class.java, tag).build()
            assertThrows(ConnectException::class.java) { c.newCall(request).execute() }
            // The failure message names the case, so a mismatch shows which combination broke.
            assertEquals("retryOnConnectionFailure=$retryOnFailure tag=$tag", expected, attempts.get())
        }
    }

    @Test
    fun speedLimitedClientReadsBodiesNoFasterThanTheLimit() {
        // The body is 20,000 zero bytes.
        val body = ByteArray(20_000)
        val port = serve { Triple(200, emptyMap(), body) }
        // Times one full body read in milliseconds and checks that every byte arrived.
        fun readMs(client: OkHttpClient): Long {
            val start = System.nanoTime()
            assertEquals(body.size, get(client, "http://127.0.0.1:$port/big").use { it.body!!.bytes().size })
            return (System.nanoTime() - start) / 1_000_000
        }
        // At this limit the test expects the 20,000-byte read to take close to a second.
        val limited = readMs(client { speedLimit(20_000) })
        val free = readMs(client())
        assertTrue("limited read took $limited ms", limited >= 900)
        assertTrue("unlimited read took $free ms", free < 500)
    }

    /**
     * Only a client with statistics enabled may send a call_stat event, with host, path, code,
     * success, target IP and timings.
     */
    @Test
    fun callStatsReachTheAppCallbackOnlyWhenEnabled() {
        // the server takes 300 ms to answer: request time, not header time
        val port = serve { SystemClock.sleep(300); page(body = "hello") }
        get(client(HttpStatConfig(false, 100, callback)), "http://127.0.0.1:$port/quiet").use { it.body!!.string() }
        get(client(HttpStatConfig(true, 100, callback)), "http://127.0.0.1:$port/hello").use { it.body!!.string() }

        // Waits up to five seconds for the first event; a timeout gives null and the !! fails the
        // test.
        val (id, map) = events.poll(5, TimeUnit.SECONDS)!!
        // Service code 1000 and category net_okhttp.
        assertEquals("1000/net_okhttp", id)
        // The host, path, code, success flag and target IP of the /hello call.
        assertEquals(listOf("127.0.0.1", "/hello", "200", "true", "127.0.0.1"),
            listOf(map["host"], map["path"], map["code"], map["success"], map["targetIp"]))
        // The server's 300 ms delay is counted as request time, with header time at 0.
        assertTrue(map["http"], map["http"]!!.contains("request=[300], header=[0],"))
        // The client built with statistics disabled produced no event for /quiet.
        assertTrue(events.none { it.second["path"] == "/quiet" })
    }

    @Test
    fun failedCallCarriesItsErrorTextInTheStat() {
        val closed = closedPort()
        // The exception is kept so that its message can be matched inside the stat text.
        val e = assertThrows(ConnectException::class.java) {
            get(client(HttpStatConfig(true, 100, callback)), "http://127.0.0.1:$closed/gone")
        }
        // The only event expected is the one for this failed call.
        val map = events.poll(5, TimeUnit.SECONDS)!!.second
        // With no response, success is "false" and code is "0".
        assertEquals(listOf("/gone", "false", "0"), listOf(map["path"], map["success"], map["code"]))
        // written by connectFailed, QuicErrorReporter.reportCallError and callFailed
        assertEquals(map["http"], 3, map["http"]!!.split("java.net.ConnectException:${e.message}").size - 1)
    }
}
