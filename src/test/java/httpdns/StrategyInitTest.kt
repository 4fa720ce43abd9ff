/*
 * Checks, under Robolectric, what a client built with a HeyConfig sets up from cloud config rows
 * that the test writes into SQLite before it builds the client. The first test seeds an IPv6
 * strategy table and expects lookups through the center to keep, drop or order IPv4 and IPv6
 * addresses per host. It then makes connections to a closed port fail and expects the loopback
 * IP's weight to fall below zero. The second seeds a RetryUrl table, counts connect attempts per
 * host, and checks which components and header interceptors the center registers with and without
 * a cloud product id. Results are polled because the client picks the rows up only after it has
 * been built.
 */
package httpdns

import android.content.ContentValues
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.RetryCountTask
import com.heytap.okhttp.extension.ConfigHeaderProvider
import com.heytap.okhttp.extension.HeaderConfigListener
import database.DatabaseHelper
import database.DbConfig
import dns.DnsType
import hostconfig.HostConfigRegistry
import okhttp3.httpdns.IpInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class StrategyInitTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun lookupsAreFilteredByTheHostStrategyAndFailedConnectionsLowerTheIpWeight() {
        // what a download of the strategy config would have left: the other data columns are NULL
        configDb("cloud_p16_strategy16_1", "v4.test" to "ipv4", "v6.test" to "ipv6", "v4p.test" to "ipv4_preferred", "v6p.test" to "ipv6_preferred")
        // The product id p16 and config id strategy16 match the cloud_p16_strategy16_1 database
        // seeded above, so the center takes those rows as its strategy.
        val config = HeyConfig(ctx).apply { threadPool = inline; cloudProductId = "p16"; iPv6Config = IPv6Config(true, "strategy16") }
        val client = OkHttpClient.Builder().heyConfig(config).build()
        // heyCenter is set only when heyConfig was called on the builder, hence the !!.
        val center = client.heyCenter!!
        val (v4, v6, v4b) = listOf("192.0.2.1", "2001:db8::1", "192.0.2.2").map { InetAddress.getByName(it) }
        // Each lookup offers the same three addresses, each as a TYPE_LOCAL IpInfo that holds just
        // that address, and flattens the address lists of the entries the center keeps.
        fun lookup(host: String) = center.lookup(host, 80, false, "") {
            listOf(v4, v6, v4b).map { address -> IpInfo(it, DnsType.TYPE_LOCAL.value, inetAddress = address, inetAddressList = CopyOnWriteArrayList(listOf(address))) }
        }!!.flatMap { it.inetAddressList!! }

        // The rows load asynchronously, so this waits until the ipv6 rule for v6.test is in force
        // and only 2001:db8::1 is left.
        poll { lookup("v6.test") == listOf(v6) }
        // one entry per address, shuffled by weight: only the preferred strategies fix an order
        assertEquals(setOf(v4, v4b), lookup("v4.test").toSet())
        // The check is repeated because the order is shuffled by weight: with ipv4_preferred the
        // one IPv6 address must still come last every time, and with ipv6_preferred it must come
        // first.
        repeat(10) {
            assertEquals(v6, lookup("v4p.test").last())
            assertEquals(v6, lookup("v6p.test").first())
        }
        // A host with no row gets every address back.
        assertEquals(setOf(v4, v6, v4b), lookup("other.test").toSet())

        val weights = HostConfigRegistry.getOrCreateManager("p16", center, CloudConfigCtrl.Builder().productId("p16").build(ctx))
        // An IP that no connection has touched starts at weight 0.
        assertEquals(0, weights.getIpWeight("127.0.0.1"))
        // Binding to port 0 takes a free port, and closing the socket at once leaves nothing
        // listening, so connects there are refused.
        val closed = ServerSocket(0).use { it.localPort }
        // runCatching swallows each failed call; the weight check below expects these failures to
        // be recorded against 127.0.0.1.
        repeat(4) { runCatching { client.get("http://localhost:$closed/") } }
        assertTrue(weights.getIpWeight("127.0.0.1") < 0)
    }

    /**
     * Creates the named database with a CoreEntity table, puts each pair into data1 (host) and
     * data2 (value), and closes it so that the client opens the file itself later.
     */
    private fun configDb(name: String, vararg rows: Pair<String, String>) {
        val db = DatabaseHelper(ctx, DbConfig(name, 1, arrayOf(CoreEntity::class.java)))
        rows.forEach { db.writableDatabase.insert("CoreEntity", null, ContentValues().apply { put("data1", it.first); put("data2", it.second) }) }
        db.close()
    }

    @Test
    fun configInitTaskRunsTheStepsOfTheConfigItIsGiven() {
        configDb("cloud_p18_RetryUrl_1", "retry.test" to "2")
        val listener = object : DetectListener {}
        val attempts = AtomicInteger()
        // Each call builds a client with its own center; all of them share the one listener,
        // resolve through loopbackDns and add one to attempts for every connectStart.
        fun client(productId: String) = OkHttpClient.Builder().heyConfig(HeyConfig(ctx).apply {
            threadPool = inline
            cloudProductId = productId
            enableNetDetect = true
            detectListener = listener
        }).dns(loopbackDns).eventListenerFactory {
            object : EventListener() {
                override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) { attempts.incrementAndGet() }
            }
        }.build()

        val onClient = client("p18")
        val on = onClient.heyCenter!!
        assertEquals("p18", on.getComponent(NetworkDetectorManager::class.java)!!.productId)
        assertSame(listener, on.getComponent(DetectListener::class.java))
        // the cloud's RetryUrl count: retry.test is tried 1 + 2 times, a host it doesn't name once
        val closed = ServerSocket(0).use { it.localPort }
        // Resets the counter, makes one call to the closed port, swallows its failure, and returns
        // how many connects it started.
        fun attemptsTo(host: String): Int {
            attempts.set(0)
            runCatching { onClient.get("http://$host:$closed/") }
            return attempts.get()
        }
        // Polled, because the RetryUrl rows arrive after the client is built.
        poll { attemptsTo("retry.test") == 3 }
        assertEquals(1, attemptsTo("other.test"))
        assertTrue(on.rspHeaderInterceptors.any { it is HeaderConfigListener } && on.reqHeaderInterceptors.any { it is ConfigHeaderProvider })
        // without a product there is no cloud config, so none of these steps runs
        val off = client("").heyCenter!!
        assertNull(off.getComponent(NetworkDetectorManager::class.java))
        assertNull(off.getComponent(RetryCountTask::class.java))
        assertTrue(off.rspHeaderInterceptors.isEmpty() && off.reqHeaderInterceptors.isEmpty())
    }
}
