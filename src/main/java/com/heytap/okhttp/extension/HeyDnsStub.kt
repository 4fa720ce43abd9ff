/*
 * Wraps an OkHttp Dns so that lookups go through HeyCenter's resolver. The wrapped Dns is handed
 * to that resolver as its local fallback, or used directly when there is no HeyCenter. The port,
 * request URL and QUIC flag for a lookup live in mutable fields that configure sets and reset
 * restores, so configure should run before lookup. Lookup then records the DNS type of its first
 * result in dnsType. reportRoute forwards route outcomes to an IDnsReporter component.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.QuicRequests
import com.heytap.nearx.taphttp.core.HeyCenter
import dns.DnsType
import app.httpdns.DnsState
import iinterface.IDnsReporter
import okhttp3.httpdns.IpInfo
import util.StringHelper
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList

class HeyDnsStub(
    private val heyCenter: HeyCenter?,
    val fallbackDns: Dns
) : Dns {
    private var port: Int = 80
    private var url: String = ""
    var dnsType: Int = 0
        private set
    private var quicEnabled = false

    /**
     * dnsType goes back to local on every call, but url and quicEnabled change only when a request
     * is given, so a null request keeps the previous values.
     */
    fun configure(port: Int, request: Request?) {
        this.port = port
        this.dnsType = DnsType.TYPE_LOCAL.value()
        if (request != null) {
            url = request.url.toString()
            quicEnabled = QuicRequests.isEnabled(request)
        }
    }

    /**
     * Sends nothing when heyCenter is null or no IDnsReporter is registered; an unresolved socket
     * address is reported as an empty host string.
     */
    fun reportRoute(route: Route, result: DnsState) {
        val url = route.address().url().toString()
        val address: InetAddress? = route.socketAddress().address
        val hostAddress = address?.hostAddress ?: ""
        val dnsType = route.dnsType
        heyCenter?.getComponent(IDnsReporter::class.java)?.onReportError(url, hostAddress, dnsType, result.expired, result.fresh, StringHelper.toNonNull(result.errorMessage))
    }

    fun reset() {
        dnsType = DnsType.TYPE_LOCAL.value()
        port = 80
        quicEnabled = false
        url = ""
    }

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        if (heyCenter == null) {
            return fallbackDns.lookup(hostname)
        }
        val list =
            heyCenter.lookup(hostname, port, quicEnabled, url) {
                // Fallback results are wrapped as one IpInfo per address, each tagged as local
                // type and holding a one-element address list.
                val addresses: List<InetAddress> = fallbackDns.lookup(it)
                addresses.map { address -> IpInfo(hostname, DnsType.TYPE_LOCAL.value(), inetAddress = address, inetAddressList = CopyOnWriteArrayList(listOf(address))) }
            }

        // An empty or null result does not raise UnknownHostException; the caller simply receives
        // an empty list.
        if (list.isNullOrEmpty()) {
            heyCenter.logger.warn("DnsStub", "hey dns lookup is empty")
            return mutableListOf()
        }
        dnsType = list.firstOrNull()?.dnsType ?: DnsType.TYPE_LOCAL.value()
        // Each IpInfo may carry several addresses and null lists are skipped, so two infos holding
        // 2 and 1 addresses yield 3 addresses.
        return list.flatMap { it.inetAddressList ?: emptyList() }
    }

    companion object {
        @JvmStatic
        fun wrap(dns: Dns, center: HeyCenter?): Dns {
            return if (dns is HeyDnsStub) {
                HeyDnsStub(center, dns.fallbackDns)
            } else HeyDnsStub(center, dns)
        }
    }
}
