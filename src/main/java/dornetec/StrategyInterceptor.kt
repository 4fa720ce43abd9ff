/*
 * Post-processes each DNS lookup. It first lets the rest of the chain resolve the host, then asks
 * the plugin for that host's strategy and reorders the returned entries by per-IP weight. Next it
 * narrows every entry's addresses with the IpFilter picked for the strategy. The result code
 * becomes fallbackCode when the strategy is empty, the lookup gave no entries, or filtering left
 * none. The response is rebuilt with that code, the filter and the filtered list, and the
 * empty-strategy and nothing-left cases are also reported.
 */
package dornetec

import request.cache.Logger
import dns.DnsResponse
import interceptor.LookupInterceptor
import ipfilter.IpFilter
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.httpdns.IpInfo
import weight.WeightedRandom

internal class StrategyInterceptor(val ipSwitcherCenter: DefaultDorneTecPlugin, private val logger: Logger?) : LookupInterceptor {

    private val TAG = "StrategyInterceptor"

    // result code used when no strategy or no usable address was found
    private val fallbackCode = 120

    override fun intercept(chain: LookupInterceptor.Chain): DnsResponse {
        val request = chain.request()
        // The chain proceeds first so strategy and filtering act on the addresses it already
        // resolved.
        val response = chain.proceed(request)
        val hostName = request.dnsIndex.host
        var code = DnsResponse.CODE_OK
        val strategy = ipSwitcherCenter.getStrategy(hostName)

        // An empty strategy can only come from the store, because the plugin substitutes "default"
        // when no store is loaded.
        if (strategy.isEmpty()) {
            code = fallbackCode
            ipSwitcherCenter.reporter?.reportEvent(
                "strategy_unknown",
                "host" to hostName,
                "strategy" to strategy
            )
        }

        val filter = IpFilter.forStrategy(strategy)

        logger?.log(TAG, "the strategy of host $hostName is $strategy " + if (code == fallbackCode) ",strategy miss match" else " ")

        val ipList = response.ips()
        if (ipList.isNullOrEmpty()) {
            code = fallbackCode
            logger?.log(TAG, "unavailable host:" + hostName + ", cannot get any ip address")
        } else {
            logger?.log(TAG, "before random weight: $ipList")
            // The weight for each ip comes from the plugin, which gives 0 for an empty address or
            // a missing store.
            WeightedRandom.sort(ipList) { ip ->
                ipSwitcherCenter.getIpWeight(ip)
            }
            logger?.log(TAG, "after random weight: $ipList")
        }

        val responseIps: List<IpInfo> = filterIps(ipList, filter).toMutableList()
        if (responseIps.isNullOrEmpty()) {
            code = fallbackCode
            logger?.log(TAG, "unavailable host:" + hostName + ", cannot get any ip address")
            ipSwitcherCenter.reporter?.reportEvent(
                "strategy_missed",
                "host" to hostName,
                "strategy" to strategy
            )
        }
        return response.newBuilder()
            .setCode(code)
            .setFilter(filter)
            .setIps(responseIps)
            .build()
    }

    /**
     * Entries with a null address list, or whose list filters down to nothing, are dropped.
     * Survivors are copied, so the chain's own entries are not modified. For example, an entry
     * holding one IPv4 and one IPv6 address under Ipv6Filter becomes a copy holding only the IPv6
     * one, which is also set as its inetAddress.
     */
    private fun filterIps(ipList: List<IpInfo>, ipFilter: IpFilter): List<IpInfo> {
        val result = ArrayList<IpInfo>()
        for (ipInfo in ipList) {
            val ips = ipInfo.inetAddressList
            ips?.run {
                val filteredIps = ipFilter.filter(this)
                if (!filteredIps.isNullOrEmpty()) {
                    val newInfo = copyIpInfo(ipInfo)
                    newInfo.inetAddressList = CopyOnWriteArrayList<InetAddress>(filteredIps)
                    newInfo.inetAddress = filteredIps.first()
                    result.add(newInfo)
                }
            }
        }
        return result
    }

    /**
     * Copies every constructor field, and the caller then replaces the address fields on the new
     * object only.
     */
    private fun copyIpInfo(source: IpInfo): IpInfo {
        return IpInfo(
            source.host,
            source.dnsType,
            source.ttl,
            source.carrier,
            source.ip,
            source.port,
            source.weight,
            source.dnUnitSet,
            source.failCount,
            source.failTime,
            source.failMsg,
            source.expire
        )
    }
}
