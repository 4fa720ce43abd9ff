/*
 * Drives GSLB commands and the allnet lookup through clients whose local DNS maps every name to
 * 127.0.0.1. The page server puts whatever command string the test stored in gslb into a TAP-GSLB
 * response header and keeps every request's headers. So call() sets the commands, fetches one page
 * and returns the headers of that request, including the TAP-GSLB versions the client reports
 * back. The allnet test wraps DNS with a client built with an allnet config and checks the signed
 * query, the JSON reply and where the result is kept.
 */
package httpdns

import allnet.httpdns.AllnetDnsConfig
import android.util.Base64
import app.httpdns.HttpDnsDao
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.okhttp.extension.HeyDnsStub
import com.sun.net.httpserver.Headers
import dns.DnsType
import env.HttpDnsConfig
import httpdns.server.HttpDnsTestServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.SignUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class GslbAllnetTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Commands for the next page response; null sends none.
     */
    private val gslb = AtomicReference<String?>()
    /**
     * Headers of every page request in arrival order; call() reads the last one.
     */
    private val seen = CopyOnWriteArrayList<Headers>()

    // the app's page server: answers with the TAP-GSLB commands of the test and a GSLB key
    private val pages = LocalServer { ex ->
        seen += ex.requestHeaders
        gslb.get()?.let { ex.responseHeaders.add("TAP-GSLB", it) }
        // Every response also carries a GSLB key, which the first test expects to find stored in
        // the net env.
        ex.responseHeaders.add("TAP-GSLB-KEY", "key7")
        200 to "page"
    }

    @After
    fun close() = pages.close()

    /**
     * The commands ride on the response to this very request, while the returned headers are what
     * the client sent before applying them, so each command's effect shows up on the next call.
     */
    private fun call(client: OkHttpClient, host: String, commands: String?): Headers {
        gslb.set(commands)
        client.get("http://$host:${pages.port}/")
        return seen.last()
    }

    private fun Headers.pick(vararg names: String) = names.map { getFirst(it) }

    private fun allnetClient(server: HttpDnsTestServer) = heyClient(server.url) {
        httpDnsConfig = HttpDnsConfig(false, server.url, "7", "CN")
        // Supplies the app id and secret that the allnet query is signed with.
        extDnsConf = AllnetDnsConfig(true, "CN", "app6", "secret6")
    }

    @Test
    fun gslbCommandsInResponseHeadersAreAppliedAndTheirVersionsSentBack() {
        HttpDnsTestServer(mapOf("gslb7.test" to listOf("127.0.0.1"))).start().use { server ->
            val client = heyClient(server.url, builder = OkHttpClient.Builder().dns(loopbackDns))
            val dns = HeyDnsStub.wrap(loopbackDns, client.heyCenter) as HeyDnsStub
            // The dnUnitSet parameter of each /dns request, in order, showing when the host's IPs
            // were fetched again.
            fun sets() = server.requests.filter { it.path == "/dns" }.map { it.params["dnUnitSet"] }

            val first = call(client, "gslb7.test", "2,5")
            // Before any command, the client reports version 0,0 and sends neither LOCAL-DNS nor
            // TAP-SET.
            assertEquals(listOf("0,0", null, null), first.pick("TAP-GSLB", "LOCAL-DNS", "TAP-SET"))
            assertTrue(String(Base64.decode(first.getFirst("Route-Data"), Base64.NO_WRAP)).startsWith("1\u0001${ctx.packageName}\u0001"))
            assertEquals("key7", client.dnsService.netEnv.gslbKey())
            dns.lookup("gslb7.test")
            // After command 2 at version 5, lookups of this host go to local DNS.
            assertEquals(DnsType.TYPE_LOCAL.value, dns.dnsType)

            // forced to local DNS; the IP list is reset, then HTTP-DNS resumed
            assertEquals(listOf("5,0", "1", null), call(client, "gslb7.test", "3,6;6,7").pick("TAP-GSLB", "LOCAL-DNS", "TAP-SET"))
            // Two /dns requests so far: the first with an empty set, then one with the default
            // set.
            assertEquals(listOf("", "default"), sets())
            dns.lookup("gslb7.test")
            // Resumed, so lookups of the host use HTTP-DNS again.
            assertEquals(DnsType.TYPE_HTTP.value, dns.dnsType)

            // the DN-unit set is reset, then set directly; the white list is pulled again (global version 3)
            assertEquals(listOf("7,0", null, "default"), call(client, "gslb7.test", "1,8;4,9,set9,a,b;5,3").pick("TAP-GSLB", "LOCAL-DNS", "TAP-SET"))
            // Two more /dns requests: one with an empty set, then one with set9 from the
            // direct-set entry.
            assertEquals(listOf("", "default", "", "set9"), sets())
            // Host version 9 and global version 3 are both reported back on the next request.
            assertEquals("9,3", call(client, "gslb7.test", null).getFirst("TAP-GSLB"))
        }
    }

    @Test
    fun gslbCommandsNotNewerUnappliedMalformedOrForOtherHostsSaveNoVersion() {
        // A mutable map, so the test can later stop the server answering for the host.
        val hosts = ConcurrentHashMap(mapOf("gslbe.test" to listOf("127.0.0.1")))
        HttpDnsTestServer(hosts).start().use { server ->
            val client = heyClient(server.url, builder = OkHttpClient.Builder().dns(loopbackDns))
            // Forces the host to local DNS at version 5.
            call(client, "gslbe.test", "2,5")
            // a resume not newer than 5, a direct set without its three arguments, a malformed entry
            call(client, "gslbe.test", "6,5;4,6,set;x")
            // None of the three entries applied: the version stays 5 and LOCAL-DNS still reads 1.
            assertEquals(listOf("5,0", "1"), call(client, "gslbe.test", null).pick("TAP-GSLB", "LOCAL-DNS"))
            // a reset the server cannot answer
            hosts.remove("gslbe.test")
            // The DNS server no longer knows the host, so the reset fails and version 7 is not
            // saved.
            call(client, "gslbe.test", "1,7")
            assertEquals("5,0", call(client, "gslbe.test", null).getFirst("TAP-GSLB"))
            // host commands for a host outside the white list, and a resume for a host not forced
            call(client, "plaine.test", "2,9;6,10")
            // The global version stays 0 as well.
            assertEquals(listOf("0,0", null), call(client, "plaine.test", null).pick("TAP-GSLB", "LOCAL-DNS"))
            // entries whose cmd or version is not a number are skipped; the rest of the batch runs
            call(client, "gslbe.test", "x,8;6,y;6,8")
            // Only 6,8 applied: the host is resumed, so LOCAL-DNS is gone, and version 8 is saved.
            assertEquals(listOf("8,0", null), call(client, "gslbe.test", null).pick("TAP-GSLB", "LOCAL-DNS"))
        }
    }

    @Test
    fun allnetLookupIsSignedReadFromJsonAndKeptInRamAndDb() {
        HttpDnsTestServer(mapOf("ext6.test" to listOf("127.0.0.1"))).start().use { server ->
            val dns = HeyDnsStub.wrap(loopbackDns, allnetClient(server).heyCenter) as HeyDnsStub
            // Gives the stub the port and request; the query's uri parameter shown below is built
            // from that request's scheme and host.
            dns.configure(443, Request.Builder().url("https://ext6.test/a").build())
            fun asked() = server.requests.filter { it.path == "/allnet" }

            assertEquals(listOf("127.0.0.1"), dns.lookup("ext6.test").map { it.hostAddress })
            assertEquals(DnsType.TYPE_HTTP_ALLNET.value, dns.dnsType)
            val p = asked().single().params
            // The sign covers appId, appSecret, dn and ts in that order, using the ts the server
            // received.
            assertEquals(SignUtil.sign("appId=app6&appSecret=secret6&dn=ext6.test&ts=${p["ts"]}"), p["sign"])
            // The secret itself is never sent, and f asks for a JSON reply.
            assertEquals(listOf("app6", "https://ext6.test", "json", null), listOf(p["appId"], p["uri"], p["f"], p["appSecret"]))
            dns.lookup("ext6.test")
            // The second lookup is served from memory, so there is still one /allnet request.
            assertEquals(1, asked().size)
            // The answer was also written to the DB under TYPE_HTTP_ALLNET.
            val stored = HttpDnsDao.obtain(ctx).queryIpInfoMap(DnsType.TYPE_HTTP_ALLNET).values.flatten()
            assertEquals(listOf("127.0.0.1"), stored.filter { it.host == "ext6.test" }.map { it.ip })
        }
    }
}
