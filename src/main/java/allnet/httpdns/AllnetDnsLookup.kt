/*
 * Resolves a single host to a list of IP addresses for the current carrier, answering from an
 * in-memory cache that is filled once from the database and then from a signed server request.
 * lookupDnsList serialises lookups on this object's monitor and calls getDnsListImpl, which
 * returns a cached copy, returns null when only cache is allowed or the last server fetch was
 * under 60 000 ms ago, or else fetches through serverHostClient. A fetched list is stored in
 * ramCache and written to the database on the IO executor. A separate lock counts active lookups
 * so isBusy can answer without waiting for a lookup to finish.
 */
package allnet.httpdns

import app.dns.HostSelector
import app.dns.DnsServerApi
import app.dns.ServerHostClient
import app.dns.ServerRequest
import app.dns.ServerResponse
import app.httpdns.HttpDnsDao
import com.heytap.nearx.taphttp.core.HeyCenter
import core.AppEnvironment
import core.DeviceResource
import dns.DnsType
import network.HostParser
import network.NetworkInfo
import okhttp3.httpdns.IpInfo
import org.json.JSONObject
import request.cache.Logger
import util.SignUtil
import util.StringHelper
import util.TimeUtil
import java.util.Collections
import java.util.concurrent.ExecutorService

internal class AllnetDnsLookup(
    private val host: String,
    private val env: AppEnvironment,
    private val deviceResource: DeviceResource,
    private val database: HttpDnsDao
) {
    /**
     * Guards only activeRequests; it is kept apart from the monitor on this, so isBusy never waits
     * behind a lookup blocked on the network.
     */
    private val lock = Object()
    private var activeRequests = 0
    /**
     * Set on the first lookup so the database is read at most once per instance; after that the
     * cache grows only from server results.
     */
    private var cacheLoaded = false
    /**
     * Time of the last server fetch, whether or not it returned addresses; starting at 0 means the
     * first fetch is never throttled.
     */
    private var lastRequestTime = 0L
    /**
     * Lookups use the host followed directly by the carrier name as the key.
     */
    private val ramCache: MutableMap<String, MutableList<IpInfo>> = LinkedHashMap()

    private val logger: Logger by lazy { deviceResource.logger() }
    private val executor: ExecutorService by lazy { deviceResource.ioExecutor() }
    private val carrierInfo: NetworkInfo by lazy { deviceResource.networkInfo() }
    private val hostParser by lazy { HeyCenter.getService(HostParser::class.java) }
    private val serverHostClient: ServerHostClient by lazy {
        ServerHostClient(env, logger, null, HostSelector.createDefault(env), deviceResource)
    }

    /**
     * ret stays -1 when the body is empty or parsing throws; only ret 200 counts as success.
     */
    private data class ExtDnsResult(
        var ret: Int = -1,
        var msg: String? = null,
        var version: Int = 0,
        val list: MutableList<IpInfo> = mutableListOf(),
        var white: Boolean = false,
        var black: Boolean = false,
        var ecFilter: Boolean = false
    ) {
        val isSuccess: Boolean get() = ret == 200
    }

    /**
     * The request carries a signature over appId, appSecret, host and timestamp, but the secret
     * itself is not added as a parameter; the parser yields an empty list for any failed or
     * unsuccessful response.
     */
    private fun buildDnsRequest(url: String, host: String, appId: String, appSecret: String): ServerRequest<List<IpInfo>> {
        val uri = hostParser?.parse(url)
        // Rebuild the url with the looked-up host, omitting default ports
        val hostUrl = if (uri != null) {
            val port = if (uri.scheme() == "http" && uri.port() == 80 || uri.scheme() == "https" && uri.port() == 443) "" else ":" + uri.port()
            uri.scheme() + "://" + host + port
        } else null

        val normalizedUrl = StringHelper.normalize(hostUrl)
        val request = ServerRequest<List<IpInfo>>(DnsServerApi.Path.allnet(), false, keepResponse = true).apply {
            // Treats a null or empty result as invalid, which matches the parser's empty-list
            // failure value.
            setValidator { !it.isNullOrEmpty() }
        }.setParser { response: ServerResponse? ->
            if (response != null && response.isSuccess()) {
                val dnsResult = response.body().parseExtDnsForHost(host)
                if (dnsResult.isSuccess) {
                    return@setParser dnsResult.list
                }
            }
            emptyList()
        }

        val time = TimeUtil.currentTimeMillis().toString()
        // The same time string goes into the signature and the ts parameter, so both sides sign
        // identical input.
        val sign = SignUtil.sign("appId=$appId&appSecret=$appSecret&dn=$host&ts=$time")
        request.addParam("dn", host)
        request.addParam("ts", time)
        request.addParam("appId", appId)
        request.addParam("sign", sign)
        request.addParam("uri", normalizedUrl)
        request.addParam("f", "json")
        return request
    }

    /**
     * Any exception, including the ttl check, resets ret to -1; entries already added to list are
     * then ignored because isSuccess is false.
     */
    private fun String?.parseExtDnsForHost(host: String): ExtDnsResult {
        val dnsResult = ExtDnsResult()
        if (this.isNullOrEmpty()) {
            dnsResult.msg = "empty body"
        } else try {
            val json = JSONObject(this)
            dnsResult.ret = json.getInt(KEY_RET)
            dnsResult.version = json.getInt(KEY_VERSION)
            if (json.has(KEY_ERRMSG)) {
                dnsResult.msg = json.getString(KEY_ERRMSG)
            }
            if (json.has(KEY_RESULT)) {
                val result = json.getJSONObject(KEY_RESULT)
                val ttl = result.getInt(KEY_TTL)
                require(ttl > 0) {"Error: ttl <= 0"}
                val ip = if (result.has(KEY_IP)) result.getString(KEY_IP) else null
                // "a,b," splits to "a", "b" once trailing empties are dropped; an empty entry in
                // the middle is skipped by the check below.
                if (!ip.isNullOrEmpty() && host.isNotEmpty()) for (addr in ip.split(',').dropLastWhile { it.isEmpty() }) {
                    val ipInfo = IpInfo(host, DnsType.TYPE_HTTP_ALLNET.value(), ttl, carrierInfo.carrierName(), addr)
                    if (addr.isNotEmpty() && !ipInfo.isExpire) {
                        dnsResult.list.add(ipInfo)
                    }
                }
                if (result.has(KEY_WHITE)) dnsResult.white = result.getBoolean(KEY_WHITE)
                if (result.has(KEY_BLACK)) dnsResult.black = result.getBoolean(KEY_BLACK)
                if (result.has(KEY_EC_FILTER)) dnsResult.ecFilter = result.getBoolean(KEY_EC_FILTER)
            }
        } catch (t: Throwable) {
            dnsResult.ret = -1
            dnsResult.msg = t.message
            logger.warn(TAG, "parse ext dns data $dnsResult")
        }
        return dnsResult
    }

    /**
     * Checks run in a fixed order: cache hit, then cache-only, then the 60 000 ms throttle, and
     * only then a server fetch.
     */
    private fun getDnsListImpl(url: String, onlyCache: Boolean, appId: String, appSecret: String): List<IpInfo>? {
        val carrier = carrierInfo.carrierName()
        if (!cacheLoaded) {
            cacheLoaded = true
            val map = database.queryIpInfoMap(DnsType.TYPE_HTTP_ALLNET)
            ramCache.putAll(map.mapValues { it.value.toMutableList() })
            logger.info(TAG, "getDnsListImpl. read from db to cache. host:$host,$map,carrier:$carrier")
        }

        val ramList = ramCache[host + carrier]
        // The caller gets a copy, so changes it makes never reach the cached list.
        val ramMutableList = ramList?.toMutableList()

        return when {
            !ramMutableList.isNullOrEmpty() -> {
                logger.info(TAG, "getDnsListImpl. got ram cache for host:$host, carrier:$carrier")
                ramMutableList
            }
            onlyCache -> {
                logger.info(TAG, "getDnsListImpl. return for only cache. host:$host, carrier:carrier")
                null
            }
            // With the last fetch at 100 000 ms and now at 130 000 ms, the gap of 30 000 is under
            // 60 000, so null is returned without a request.
            TimeUtil.currentTimeMillis() - lastRequestTime < 60_000 -> {
                logger.info(TAG, "getDnsListImpl. return for req gap less than 60_000 ms. host:$host, carrier:$carrier")
                null
            }
            else -> {
                logger.info(TAG, "getDnsListImpl. request from server. host:$host, carrier:$carrier")
                val requestData = buildDnsRequest(url, host, appId, appSecret)
                val res = serverHostClient.fetchWithFallback(requestData)

                // Recorded after the fetch returns, so the 60 000 ms gap counts from completion of
                // the request.
                lastRequestTime = TimeUtil.currentTimeMillis()
                if (!res.isNullOrEmpty()) {
                    logger.info(TAG, "getDnsListImpl. store to ram. host:$host, carrier:$carrier")
                    val list = ramMutableList ?: ArrayList<IpInfo>().also {
                        ramCache[host + carrier] = it
                    }
                    list.clear()
                    list.addAll(res)
                    logger.info(TAG, "getDnsListImpl. store to db. host:$host, carrier:carrier")
                    // The database write runs on the IO executor, so the lookup returns without
                    // waiting for it.
                    executor.execute {
                        database.insertOrReplaceIpInfo(res)
                    }
                }
                // A null fetch result is passed through as null; otherwise the caller gets a
                // read-only view.
                res?.let(Collections::unmodifiableList)
            }
        }
    }

    /**
     * The finally block keeps activeRequests balanced even when the lookup throws.
     */
    fun lookupDnsList(url: String, onlyCache: Boolean, appId: String, appSecret: String) = try {
        synchronized(lock) { activeRequests++ } // 增加活动请求计数
        synchronized(this) {
            logger.info(TAG, "getDnsListImpl. start lookup url:$url, onlyCache:$onlyCache")
            getDnsListImpl(url, onlyCache, appId, appSecret).also {
                logger.info(TAG, "getDnsListImpl. lookup over. url:$url, onlyCache:$onlyCache")
            }
        }
    } finally {
        synchronized(lock) { activeRequests-- } // 减少活动请求计数
    }

    /**
     * True while any thread is inside lookupDnsList, including one still waiting for the monitor
     * on this.
     */
    val isBusy get() = synchronized(lock) { activeRequests > 0 }
    // Locked like the lookups, so a clear never overlaps another thread's lookup of the cache.
    fun clearCache() = synchronized(this) {
        ramCache.clear()
    }

    companion object {
        private const val TAG = "AllnetDnsSub"

        /**
         * Keys in the server's JSON body; ret and version are read unconditionally, while errmsg,
         * result and the flags inside result are read only when present.
         */
        private const val KEY_RET = "ret"
        private const val KEY_ERRMSG = "errmsg"
        private const val KEY_VERSION = "version"
        private const val KEY_RESULT = "result"
        private const val KEY_IP = "ip"
        private const val KEY_TTL = "ttl"
        private const val KEY_WHITE = "white"
        private const val KEY_BLACK = "black"
        private const val KEY_EC_FILTER = "ecFilter"
    }
}
