package httpdns

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.ad
import com.heytap.okhttp.extension.ConfigHeaderProvider
import com.heytap.okhttp.extension.HeaderConfigListener
import database.DatabaseHelper
import database.DbConfig
import database.DbHandle
import dns.DnsType
import hostconfig.HostConfigRegistry
import okhttp3.httpdns.IpInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class StrategyInitTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun lookupsAreFilteredByTheHostStrategyAndFailedConnectionsLowerTheIpWeight() {
        // what a download of the strategy config would have left
        val db = DatabaseHelper(ctx, DbConfig("cloud_p16_strategy16_1", 1, arrayOf(CoreEntity::class.java)))
        listOf("v4.test" to "ipv4", "v6.test" to "ipv6", "v4p.test" to "ipv4_preferred", "v6p.test" to "ipv6_preferred").forEach {
            db.writableDatabase.insert("CoreEntity", null, DbHandle.toValues(CoreEntity(data1 = it.first, data2 = it.second)))
        }
        db.close()
        val config = HeyConfig(ctx).apply { threadPool = inline; cloudProductId = "p16"; iPv6Config = IPv6Config(true, "strategy16") }
        val client = OkHttpClient.Builder().heyConfig(config).build()
        val center = client.heyCenter!!
        val (v4, v6, v4b) = listOf("192.0.2.1", "2001:db8::1", "192.0.2.2").map { InetAddress.getByName(it) }
        fun lookup(host: String) = center.lookup(host, 80, false, "") {
            listOf(IpInfo(it, DnsType.TYPE_LOCAL.value, inetAddressList = CopyOnWriteArrayList(listOf(v4, v6, v4b))))
        }!!.flatMap { it.inetAddressList!! }

        poll { lookup("v6.test") == listOf(v6) }
        assertEquals(listOf(v4, v4b), lookup("v4.test"))
        assertEquals(v6, lookup("v4p.test").last())
        assertEquals(v6, lookup("v6p.test").first())
        assertEquals(listOf(v4, v6, v4b), lookup("other.test"))

        val weights = HostConfigRegistry.getOrCreateManager("p16", center, CloudConfigCtrl.Builder().productId("p16").build(ctx))
        assertEquals(0, weights.getIpWeight("127.0.0.1"))
        val closed = ServerSocket(0).use { it.localPort }
        repeat(4) { runCatching { client.get("http://localhost:$closed/") } }
        assertTrue(weights.getIpWeight("127.0.0.1") < 0)
    }

    @Test
    fun configInitTaskRunsTheStepsOfTheConfigItIsGiven() {
        val listener = object : DetectListener {}
        fun center(productId: String) = OkHttpClient.Builder().heyConfig(HeyConfig(ctx).apply {
            threadPool = inline
            cloudProductId = productId
            enableNetDetect = true
            detectListener = listener
        }).build().heyCenter!!

        val on = center("p18")
        assertEquals("p18", on.getComponent(NetworkDetectorManager::class.java)!!.productId)
        assertSame(listener, on.getComponent(DetectListener::class.java))
        assertNotNull(on.getComponent(ad::class.java))
        assertTrue(on.rspHeaderInterceptors.any { it is HeaderConfigListener } && on.reqHeaderInterceptors.any { it is ConfigHeaderProvider })
        // without a product there is no cloud config, so none of these steps runs
        val off = center("")
        assertNull(off.getComponent(NetworkDetectorManager::class.java))
        assertNull(off.getComponent(ad::class.java))
        assertTrue(off.rspHeaderInterceptors.isEmpty() && off.reqHeaderInterceptors.isEmpty())
    }
}
