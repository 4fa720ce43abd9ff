package dnsunion

import app.dns.DnsServerApi
import app.dns.ServerHostClient
import app.dns.ServerRequest
import app.httpdns.HostListenerRegistry
import app.httpdns.HttpDnsDao
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import dns.DnsType
import env.AppEnvironment
import env.DeviceResource
import env.DnsConfig
import okhttp3.httpdns.IpInfo
import util.StringHelper
import zendera.DnUnitLogic
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * HTTP-DNS lookup of white-listed hosts: asks the server for a host's DN-unit set and IPs, keeps
 * the answer in RAM and in the DB, and asks again once every IP's TTL has run out.
 *
 * The server answers GET {base}/dns?host=H&dnUnitSet=S with a text body: the first line is the
 * host's DN-unit set, every further line is "ip,ttlSeconds".
 */
class DnsUnionLogic(
    env: AppEnvironment,
    dnsConfig: DnsConfig,
    private val deviceResource: DeviceResource,
    private val databaseHelper: HttpDnsDao,
    private val client: ServerHostClient,
    statHelper: HttpStatHelper?
) {
    private val dnUnitLogic = DnUnitLogic(dnsConfig, deviceResource, databaseHelper, statHelper)

    // host + carrier -> the last answer for the host
    private val ramCache = ConcurrentHashMap<String, AddressInfo>()

    private fun carrier(): String = StringHelper.normalize(deviceResource.appEnv.carrier)

    /** From RAM, else from the DB (kept in RAM from then on). */
    fun findAddressInfo(host: String): AddressInfo? {
        // The key joins host and carrier without a separator; for example, "a.com" with carrier
        // "X" gives "a.comX". A record cached under one carrier is not used under another.
        val key = host + carrier()
        ramCache[key]?.let { return it }
        // A DB miss is not remembered, so each later call for that host queries the DB again.
        val stored = databaseHelper.queryAddressInfo(host, DnsType.TYPE_HTTP, carrier()) ?: return null
        ramCache[key] = stored
        return stored
    }

    fun findDnUnitSet(host: String): String? = dnUnitLogic.lookupDnUnitSet(host)

    fun updateDnUnitSet(host: String, dnUnitSet: String, expire: Long, type: String, force: Boolean): Boolean =
        dnUnitLogic.saveDomainUnit(host, dnUnitSet, expire, type, force)

    /** The unexpired IPs of the host, asking the server first when there are none. */
    fun lookup(host: String): List<IpInfo> {
        var info = findAddressInfo(host)
        // An empty ipList also counts as all expired (all on an empty list is true), so it
        // triggers a refresh.
        if (info == null || info.ipList.all { it.isExpire }) {
            // This runs on the caller's thread, so the lookup waits for the server.
            refreshHost(host, false, true, false)
            info = findAddressInfo(host)
        }
        // The IPs are filtered again because a failed refresh leaves the old, expired record in
        // place.
        val ips = info?.ipList?.filter { !it.isExpire } ?: return emptyList()
        ips.forEach(::fillInetAddress)
        return ips
    }

    /** Refreshes when forced, or when no IP of the record is usable or unexpired. */
    fun checkAndRefresh(info: AddressInfo, async: Boolean, force: Boolean, resetDnUnitSet: Boolean) {
        if (force || !info.isAddressAvailable || info.ipList.all { it.isExpire }) {
            refreshHost(info.host, async, true, resetDnUnitSet)
        }
    }

    /**
     * Asks the server for the host; without force a record with an unexpired IP is kept. With
     * resetDnUnitSet the stored set is not sent, so the server assigns one. True when the server
     * answered with IPs (or the kept record is fresh); async runs on the executor and returns false.
     */
    fun refreshHost(host: String, async: Boolean, force: Boolean, resetDnUnitSet: Boolean): Boolean {
        if (async) {
            // The queued run passes async false, so it recurses only once.
            deviceResource.executor.execute { refreshHost(host, false, force, resetDnUnitSet) }
            return false
        }
        val old = findAddressInfo(host)
        // Without force, a record with any unexpired IP counts as success and no request is made.
        if (!force && old != null && old.ipList.any { !it.isExpire }) return true
        // An empty set is sent when resetting or when no set is stored.
        val dnUnitSet = if (resetDnUnitSet) "" else findDnUnitSet(host).orEmpty()
        val fresh = client.fetchWithFallback(buildRequest(host, dnUnitSet))
        // A failed or empty answer leaves the RAM and DB records unchanged.
        if (fresh == null || fresh.ipList.isEmpty()) return false
        // parse gives every IP of one answer the same set, so the first IP speaks for all of them.
        val set = fresh.ipList.first().dnUnitSet
        if (set.isNotEmpty()) {
            dnUnitLogic.saveDomainUnit(host, set, 0, DnsType.TYPE_HTTP.value.toString(), false)
        }
        // RAM is updated at once, but the DB write happens later on the executor.
        ramCache[host + carrier()] = fresh
        deviceResource.executor.execute { databaseHelper.updateAddressInfo(fresh) }
        val ips = fresh.ipList.map { it.ip }
        // Listeners hear only of a changed IP set for a host that already had a record. Order and
        // duplicates do not count, and a first answer notifies no one.
        if (old != null && old.ipList.map { it.ip }.toSet() != ips.toSet()) {
            HostListenerRegistry.notifyHostIps(host, ips)
        }
        deviceResource.logger.info(TAG, "host $host resolved by http dns: set $set, ips $ips")
        return true
    }

    private fun buildRequest(host: String, dnUnitSet: String): ServerRequest<AddressInfo> =
        ServerRequest<AddressInfo>(DnsServerApi.Path.dns(), true)
            .setValidator { it != null && it.ipList.isNotEmpty() }
            .setParser { response ->
                if (response != null && response.isSuccess()) parse(host, response.body().orEmpty()) else null
            }
            .addParam("host", host)
            .addParam("dnUnitSet", dnUnitSet)

    private fun parse(host: String, body: String): AddressInfo {
        // lines() splits on \n, \r\n and \r. An empty body gives [""], so first() does not throw
        // and the set is empty.
        val lines = body.lines()
        val set = lines.first().trim()
        val info = AddressInfo(host, DnsType.TYPE_HTTP.value, carrier())
        for (line in lines.drop(1)) {
            val parts = line.split(",").map { it.trim() }
            val ttl = parts.getOrNull(1)?.toIntOrNull() ?: continue
            if (parts[0].isEmpty() || ttl <= 0) continue
            info.ipList.add(IpInfo(host, DnsType.TYPE_HTTP.value, ttl, carrier(), parts[0], dnUnitSet = set))
        }
        return info
    }

    // The IP is a literal, so no lookup happens; the host name stays on the address.
    private fun fillInetAddress(ipInfo: IpInfo) {
        // Addresses that are already filled are kept, so repeat lookups do no work.
        if (ipInfo.inetAddressList != null) return
        try {
            val address = InetAddress.getByAddress(ipInfo.host, InetAddress.getByName(ipInfo.ip).address)
            ipInfo.inetAddress = address
            ipInfo.inetAddressList = CopyOnWriteArrayList(listOf(address))
        } catch (e: Exception) {
            // The IP stays in the returned list, just without an address.
            deviceResource.logger.warn(TAG, "bad ip ${ipInfo.ip} of ${ipInfo.host}")
        }
    }

    companion object {
        private const val TAG = "DnsUnionLogic"
    }
}
