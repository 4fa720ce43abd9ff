/*
 * Wires the DNS components and exposes them through the HttpDnsEvents and HttpDnsApi callbacks.
 * The constructor builds the device resource, the server host resolver and the white list manager,
 * plus the union logic when HTTP or Allnet DNS is enabled, and registers lookup interceptors and
 * header hooks on heyCenter. Outgoing requests get TAP-SET and Route-Data headers from
 * buildHeaders, while response headers feed the GSLB command handler and the stored GSLB key.
 * Connection outcomes mark the IPs of cached hosts as succeeded or failed, persist them through
 * dnsDao and may queue a background refresh. Most operations needing the union logic return false
 * or null when it was not created.
 */
package app.httpdns

import route.RouteRecorder
import allnet.httpdns.AllnetDnsConfig
import allnet.httpdns.AllnetHttpDnsLogic
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import app.dns.DnsServerApi
import app.dns.DnsServerHostManager
import app.dns.HostSelector
import app.dns.ServerHostClient
import app.function.Function1
import app.function.Supplier
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import dns.DnsType
import dns.whitelist.DnsWhiteListManager
import dns.whitelist.DomainWhiteInterceptor
import dnsunion.DnsUnionInterceptor
import dnsunion.DnsUnionLogic
import zendera.DnUnitLogic
import gslb.command.GslbCommandHandler
import interceptor.RequestInterceptor
import okhttp3.httpdns.IpInfo
import api.DeviceInfoProvider
import api.HostParser
import api.HttpDnsEvents
import api.RequestHeaderHandler
import api.ResponseHeaderInterceptor
import request.cache.CacheFactory
import util.StringHelper
import util.TimeHelper
import env.AppEnvironment
import env.DeviceResource
import env.DnsConfig
import java.util.concurrent.ExecutorService

class HttpDnsService(
    private val heyCenter: HeyCenter,
    private val envVar: AppEnvironment,
    private val httpDnsConfig: DnsConfig,
    private val allnetDnsConfig: AllnetDnsConfig,
    private val dnsDao: HttpDnsDao,
    private val spConfig: SharedPreferences,
    private val cache: RequestInterceptor?,
    private val ioExecutor: ExecutorService?
) : HttpDnsEvents, HttpDnsApi {

    val netEnv: DeviceResource
    val resolver: DnsServerHostManager?
    val whiteListManager: DnsWhiteListManager
    /**
     * Assigned only in the constructor, and only when either DNS mode is enabled; it stays null
     * otherwise, so every use below null-checks it.
     */
    var dnsUnionLogic: DnsUnionLogic? = null
        private set
    private var dnUnitLogic: DnUnitLogic? = null
    private var routeRecorder: RouteRecorder? = null
    /**
     * Deferred so the GslbCommandHandler, which receives this service, is built on the first read
     * of headerHandler rather than during construction.
     */
    private val headerLazy: Lazy<GslbCommandHandler>

    internal val headerHandler: GslbCommandHandler
        get() = headerLazy.value

    init {
        // The !! makes construction throw when no DeviceInfoProvider component is registered.
        val deviceInfo = heyCenter.getComponent(DeviceInfoProvider::class.java)!!
        val statHelper = heyCenter.getComponent(HttpStatHelper::class.java)
        // Falls back to the shared HeyCenter.ioExcPool when no executor was passed in; the Allnet
        // init below uses the same fallback.
        netEnv = DeviceResource(
            heyCenter.context,
            heyCenter.logger,
            spConfig,
            deviceInfo,
            ioExecutor ?: HeyCenter.ioExcPool
        )
        // This is a static assignment made before the resolver is created, so the most recently
        // constructed service decides the value.
        DnsServerApi.defaultUrl = envVar.serverUrl
        resolver = DnsServerHostManager(envVar, httpDnsConfig, netEnv, dnsDao, statHelper)

        // The value is read straight away below, so the lazy only ensures that the white list
        // manager and the union logic share one ServerHostClient instance.
        val serverHostClient = lazy {
            ServerHostClient(
                envVar,
                netEnv.logger,
                cache,
                HostSelector.createWithHostProvider(envVar, resolver),
                netEnv
            )
        }

        whiteListManager =
            DnsWhiteListManager(envVar, httpDnsConfig, netEnv, dnsDao, serverHostClient.value, statHelper)
        // Applies the configured domain white list on netEnv's executor rather than on the
        // constructing thread.
        netEnv.executor.execute {
            whiteListManager.setInnerWhiteList(httpDnsConfig.domainWhiteList)
        }
        // Registered unconditionally, unlike the union interceptor below.
        heyCenter.addLookupInterceptors(DomainWhiteInterceptor(whiteListManager, heyCenter.logger))

        // The union logic, DnUnitLogic and RouteRecorder exist only when at least one DNS mode is
        // enabled. With both modes off, these fields stay null.
        if (httpDnsConfig.enabled || allnetDnsConfig.enabled) {
            val logic = DnsUnionLogic(envVar, httpDnsConfig, netEnv, dnsDao, serverHostClient.value, statHelper)
            AllnetHttpDnsLogic.setRegion(envVar.appId)
            heyCenter.addLookupInterceptors(
                DnsUnionInterceptor(
                    logic,
                    heyCenter.logger,
                    httpDnsConfig.enabled,
                    allnetDnsConfig.enabled,
                    allnetDnsConfig.envName
                )
            )
            dnsUnionLogic = logic
            dnUnitLogic = DnUnitLogic(httpDnsConfig, netEnv, dnsDao, statHelper)
            routeRecorder = RouteRecorder(httpDnsConfig, netEnv, dnsDao)
        }
        if (allnetDnsConfig.enabled) {
            AllnetHttpDnsLogic.init(
                netEnv.context,
                allnetDnsConfig.region,
                allnetDnsConfig.appId,
                allnetDnsConfig.appSecret,
                ioExecutor ?: HeyCenter.ioExcPool,
                netEnv
            )
        }
        // These adapters forward heyCenter's request-header and response-header callbacks to this
        // service's public buildHeaders and handleResponseHeaders.
        heyCenter.addRequestHeaderHandle(object : RequestHeaderHandler {
            override fun buildHeaders(url: String): Map<String, String> = this@HttpDnsService.buildHeaders(url)
        })
        heyCenter.addResponseHeaderInterceptors(object : ResponseHeaderInterceptor {
            override fun handleResponseHeaders(url: String, headerGet: Function1<String, String?>) {
                this@HttpDnsService.handleResponseHeaders(url, headerGet)
            }
        })

        headerLazy = lazy { GslbCommandHandler(this) }
    }

    /**
     * Reads a per-host preference keyed "gslb_force_local_dns_" plus the host, defaulting to
     * false. When it is true, buildHeaders omits TAP-SET.
     */
    private fun isLocalDnsForced(host: String): Boolean =
        netEnv.prefs.getBoolean("gslb_force_local_dns_$host", false)

    // Fields are joined with U+0001 separators and sent Base64-encoded without line wrapping.
    private fun buildRouteData(): String {
        // Example: with appId "a1", routeRegion "r", model "m", osVersion "11", routeIsp "i" and
        // routeVersion "v", the fields "1", "a1", "r", "m", "11", "i" and "v" are joined by U+0001
        // before encoding.
        val raw = "1" + "\u0001" + netEnv.appEnv.appId +
                '\u0001' + httpDnsConfig.routeRegion +
                '\u0001' + netEnv.appEnv.deviceModel +
                '\u0001' + netEnv.appEnv.osVersion +
                '\u0001' + httpDnsConfig.routeIsp +
                '\u0001' + httpDnsConfig.routeVersion
        val encoded = Base64.encode(raw.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return String(encoded, Charsets.UTF_8)
    }

    /**
     * Evicting a host adds it to the white list manager rather than removing any cached entry.
     */
    override fun evictHost(host: String) {
        whiteListManager.addToWhiteList(host)
    }

    /**
     * Only hosts the white list manager reports as cached are processed. The address record comes
     * from the union logic, or is a new HTTP-type record for the normalized current carrier when
     * none is found or the logic is absent.
     */
    override fun onConnectResult(host: String, port: Int?, connIp: String, success: Boolean, errorMsg: String) {
        if (!isHostCached(host)) return
        val addressInfo: AddressInfo = dnsUnionLogic?.findAddressInfo(host)
            ?: AddressInfo(host, DnsType.TYPE_HTTP.code(), StringHelper.normalize(netEnv.appEnv.carrier))
        val currentCarrier = netEnv.appEnv.carrier
        val dnUnitSet = StringHelper.normalize(dnsUnionLogic?.findDnUnitSet(host))
        // Keeps IPs whose carrier equals the current one and whose resolved addresses include
        // connIp; an IP with a null address list is dropped. A null port matches every entry, so
        // port 443 keeps only entries with port 443, while null keeps all of them.
        val matchedIps = addressInfo.ipList
            .filter { ip ->
                val rawAddresses = ip.inetAddressList
                val ipStrings = rawAddresses?.let {
                    val hostAddresses = ArrayList<String>(10)
                    for (i in it.indices) hostAddresses.add(it[i].hostAddress)
                    hostAddresses
                }
                ip.carrier.equals(currentCarrier) &&
                        ipStrings != null && ipStrings.contains(connIp)
            }
            .filter { port == null || port == it.port }

        // On success, each matched IP becomes latelyIp but is persisted only if markSuccess
        // reports true. On failure, every matched IP is marked failed with the current time and
        // error text and is always persisted.
        val changedIps = mutableListOf<IpInfo>()
        for (ip in matchedIps) {
            if (success) {
                addressInfo.latelyIp = ip
                if (ip.markSuccess()) {
                    changedIps.add(ip)
                    netEnv.logger.debug("HttpDnsCore", "mark ip success:$ip")
                }
            } else {
                ip.markFailed(1, TimeHelper.now(), errorMsg)
                netEnv.logger.warn("HttpDnsCore", "mark IP failed:$ip")
                changedIps.add(ip)
            }
        }
        // Called even when nothing changed, in which case it receives an empty list.
        dnsDao.updateIpInfo(changedIps)
        // A refresh is queued only after a failure that leaves the record with no available
        // address, and only when local-DNS-only mode is off or the host has a non-empty DnUnit
        // set.
        netEnv.executor.execute {
            if (!addressInfo.isAddressAvailable && !success) {
                netEnv.logger.warn("HttpDnsCore", "refresh dns dnSet $dnUnitSet for has not available ip info")
                if (!httpDnsConfig.localDnsOnly || dnUnitSet.isNotEmpty()) {
                    dnsUnionLogic?.checkAndRefresh(addressInfo, false, false, false)
                }
            }
        }
    }

    /**
     * Returns 1 for a cached host. For an uncached host, an IP literal gives 0; a name, or any
     * host when no HostParser service exists, gives the Allnet global status if Allnet is enabled
     * and 0 otherwise. With both DNS modes disabled, the result is always 0.
     */
    override fun getRouteFlag(host: String): Int {
        if (httpDnsConfig.enabled || allnetDnsConfig.enabled) {
            val parser = HeyCenter.getService(HostParser::class.java)
            val resolved = isHostCached(host)
            return if (resolved) {
                1
            } else {
                if (parser == null || !parser.verifyAsIpAddress(host)) {
                    if (allnetDnsConfig.enabled) AllnetHttpDnsLogic.getGlobalStatus() else 0
                } else {
                    0
                }
            }
        }
        return 0
    }

    override fun onReportError(
        url: String, ip: String, type: Int,
        expired: Boolean, fresh: Boolean, error: String
    ) {
        // Only Allnet-type errors are forwarded; the error text is stored in errorMessage.
        if (type == DnsType.TYPE_HTTP_ALLNET.code()) {
            // The state is built for every Allnet-type report but is dispatched only when Allnet
            // is enabled.
            val state = DnsState().apply {
                this.fresh = fresh
                this.expired = expired
                this.errorMessage = error
            }
            if (allnetDnsConfig.enabled) {
                AllnetHttpDnsLogic.dispatchResult(null, url, ip, state)
            }
        }
    }

    /**
     * The two headers are optional and handled independently. The TAP-GSLB value goes to the
     * command handler together with the parsed URL, and the first such call constructs the
     * handler; TAP-GSLB-KEY is stored on netEnv.
     */
    fun handleResponseHeaders(url: String, headerGet: Function1<String, String?>) {
        val gslbHeader = headerGet.invoke("TAP-GSLB")
        if (gslbHeader != null) {
            headerHandler.onHeaderReceived(Uri.parse(url), gslbHeader)
        }
        val gslbKey = headerGet.invoke("TAP-GSLB-KEY")
        if (gslbKey != null) {
            netEnv.setGslbKey(gslbKey)
        }
    }

    /**
     * The host is refreshed only if the union logic accepts the new set. The result is the refresh
     * outcome, and it is false when the logic is absent or rejects the update.
     */
    override fun updateDnUnitSet(host: String, dnUnitSet: String, expire: Long, type: String, force: Boolean): Boolean {
        if (dnsUnionLogic?.updateDnUnitSet(host, dnUnitSet, expire, type, force) == true) {
            return dnsUnionLogic?.refreshHost(host, false, true, false) == true
        }
        return false
    }

    /**
     * A forced refresh runs on the calling thread and returns its result. Otherwise, the refresh
     * is queued on netEnv's executor and false is returned at once, whatever the later outcome.
     */
    override fun refreshHost(host: String, force: Boolean): Boolean {
        val unionLogic = dnsUnionLogic ?: return false
        if (force) {
            return unionLogic.refreshHost(host, false, true, true)
        }
        netEnv.executor.execute(RefreshTask(unionLogic, this, force, host))
        return false
    }

    /**
     * Performs on netEnv's executor the same refresh call that the forced path makes inline.
     */
    private class RefreshTask(
        private val unionLogic: DnsUnionLogic,
        private val service: HttpDnsService,
        private val force: Boolean,
        private val host: String
    ) : Runnable {
        override fun run() {
            unionLogic.refreshHost(host, false, true, true)
        }
    }

    /**
     * Pulls the white list when force is set or the last pull has expired; only blocking mode
     * returns the real outcome.
     */
    override fun ensureInit(force: Boolean, blocking: Boolean): Boolean {
        val task = Supplier {
            if (force || whiteListManager.isPullExpired()) {
                whiteListManager.refreshFromNet()
            } else false
        }
        return if (blocking) task.invoke()
        else {
            // InvokeTask discards the supplier's Boolean, so the result of a background pull is
            // not reported to this caller.
            netEnv.executor.execute(InvokeTask(task))
            false
        }
    }

    private class InvokeTask(private val supplier: Supplier<Boolean>) : Runnable {
        override fun run() { supplier.invoke() }
    }

    /**
     * Unlike the non-forced refreshHost, this runs on the calling thread and passes force through
     * as the third argument; it returns false when the union logic is absent.
     */
    override fun updateHost(host: String, force: Boolean): Boolean {
        return dnsUnionLogic?.refreshHost(host, false, force, false) ?: false
    }

    /**
     * A URL without a host yields an empty map. TAP-SET defaults to an empty value and carries the
     * cached DnUnit set unless that set is null or equals DnUnitLogic's unset value. Command
     * headers come next and can overwrite TAP-SET. Route-Data is written last, so it always holds
     * the encoded route data, and the linked map keeps this insertion order.
     */
    fun buildHeaders(url: String): Map<String, String> {
        val host = Uri.parse(url).host
        if (host.isNullOrEmpty()) return emptyMap()
        val headers = linkedMapOf<String, String>()
        if (!isLocalDnsForced(host)) {
            headers["TAP-SET"] = ""
            val dnUnitSet = getCachedDnUnitSet(host)
            if (dnUnitSet != null && dnUnitSet != DnUnitLogic.getUnsetValue()) {
                headers["TAP-SET"] = dnUnitSet
            }
        }
        headers.putAll(headerHandler.getCommandHeaders(host))
        headers["Route-Data"] = buildRouteData()
        return headers
    }

    /**
     * Returns null when the union logic was not created or has no set for the host.
     */
    fun getCachedDnUnitSet(host: String): String? = dnsUnionLogic?.findDnUnitSet(host)

    override fun isHostCached(host: String): Boolean = whiteListManager.isHostCached(host)

    override fun getDnsEnv(): DeviceResource = netEnv

    fun resetCache() { whiteListManager.loadIfStale() }

    companion object {
        @Volatile private var sharedHolder: CacheFactory<String>? = null

        /**
         * Double-checked locking on the class object, with a volatile field, creates the holder
         * once. The executor from the call that creates it is used, and executors passed to later
         * calls are ignored.
         */
        fun getOrInitHolder(executor: ExecutorService): CacheFactory<String>? {
            if (sharedHolder == null) {
                synchronized(HttpDnsService::class.java) {
                    if (sharedHolder == null) {
                        sharedHolder = CacheFactory.createWithExecutor(executor)
                    }
                }
            }
            return sharedHolder
        }
    }
}
