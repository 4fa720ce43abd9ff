package okhttp3.httpdns

import database.Column
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One resolved IP of a host; a row of the IpInfo table (the addresses are runtime only). Without
 * an explicit expire, the record expires ttl seconds after it is built.
 */
data class IpInfo(
    var host: String = "",
    var dnsType: Int = 0,
    var ttl: Int = 0,
    var carrier: String = "",
    var ip: String = "",
    var port: Int = 0,
    var weight: Int = 0,
    @field:Column("dn_unit_set") var dnUnitSet: String = "",
    var failCount: Int = 0,
    var failTime: Long = 0,
    var failMsg: String? = null,
    var expire: Long = System.currentTimeMillis() + ttl * 1000L,
    var inetAddress: InetAddress? = null,
    var inetAddressList: CopyOnWriteArrayList<InetAddress>? = null
) {
    /**
     * Still valid at exactly expire. The default uses Long math: ttl 60 built at t gives t +
     * 60_000, and a large ttl cannot overflow Int.
     */
    val isExpire: Boolean
        get() = System.currentTimeMillis() > expire

    // Clears the failure record; true when there was one, so only changed rows are written back.
    fun markSuccess(): Boolean {
        if (failCount == 0 && failTime == 0L && failMsg == null) return false
        failCount = 0
        failTime = 0
        failMsg = null
        return true
    }

    /**
     * Adds count to the running total; time and message are replaced.
     */
    fun markFailed(count: Int, time: Long, msg: String) {
        failCount += count
        failTime = time
        failMsg = msg
    }
}
