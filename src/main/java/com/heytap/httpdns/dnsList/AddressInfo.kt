package com.heytap.httpdns.dnsList

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.httpdns.IpInfo

/**
 * One host's resolved record per dnsType and carrier; its IPs are kept as IpInfo rows with the
 * same host, carrier and dnsType, not in this table.
 */
data class AddressInfo(
    var host: String = "",
    var dnsType: Int = 0,
    var carrier: String = ""
) {
    /**
     * Copy-on-write, so isAddressAvailable can iterate while another thread adds or removes IPs.
     */
    val ipList: MutableList<IpInfo> = CopyOnWriteArrayList()

    // The IP of the last successful connection.
    var latelyIp: IpInfo? = null

    // True while some IP is neither expired nor marked failed.
    val isAddressAvailable: Boolean
        get() = ipList.any { !it.isExpire && it.failCount == 0 }
}
