/*
 * Exercises two storage layers under Robolectric. The HTTP-DNS DAO keeps an address with its IPs
 * per host, DNS type and carrier; the first test writes, reads back and replaces such an address.
 * The query cache calls its loader on a miss, and the second test counts those loader calls to
 * show that only non-empty results are kept.
 */
package core

import app.httpdns.HttpDnsDao
import com.heytap.httpdns.dnsList.AddressInfo
import dns.DnsType
import okhttp3.httpdns.IpInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import request.cache.CacheFactory

@RunWith(RobolectricTestRunner::class)
class DaoAndCacheTest {

    @Test
    fun addressWithItsIpsIsStoredAndReadBack() {
        val dao = HttpDnsDao.obtain(RuntimeEnvironment.getApplication())
        val type = DnsType.TYPE_HTTP.value
        val info = AddressInfo("a.test", type, "wifi")
        info.ipList.add(IpInfo("a.test", type, 60, "wifi", "10.0.0.1", 443, dnUnitSet = "set1"))
        info.ipList.add(IpInfo("a.test", type, 60, "wifi", "10.0.0.2", 443, dnUnitSet = "set1"))
        dao.updateAddressInfo(info)

        // The read returns the IPs in insertion order, each with its dnUnitSet.
        val read = dao.queryAddressInfo("a.test", DnsType.TYPE_HTTP, "wifi")!!
        assertEquals(listOf("10.0.0.1", "10.0.0.2"), read.ipList.map { it.ip })
        assertEquals("set1", read.ipList[0].dnUnitSet)
        assertTrue(read.isAddressAvailable)

        // a replace drops the old IPs; other carriers and types stay apart
        info.ipList.removeAt(0)
        dao.updateAddressInfo(info)
        assertEquals(listOf("10.0.0.2"), dao.queryIpInfoList("a.test", DnsType.TYPE_HTTP, "wifi")!!.map { it.ip })
        assertNull(dao.queryAddressInfo("a.test", DnsType.TYPE_HTTP, "mobile"))
        assertNull(dao.queryAddressInfo("a.test", DnsType.TYPE_LOCAL, "wifi"))
    }

    @Test
    fun queryLoadsOnMissAndKeepsOnlyNonEmptyResults() {
        var calls = 0
        var answer = listOf<String>()
        // The loader counts each call and returns whatever answer holds at that moment.
        val query = CacheFactory.create<String>().createQuery { calls++; answer }.tag("host")

        // First read: the loader returns an empty list, which is not kept, so the next read calls
        // the loader again.
        assertTrue(query.items.isEmpty())
        answer = listOf("1.1.1.1")
        assertEquals(listOf("1.1.1.1"), query.items)
        assertEquals(listOf("1.1.1.1"), query.items)
        // Two calls: the empty miss and the first non-empty load; the third read is served from
        // the cache.
        assertEquals(2, calls)
    }
}
