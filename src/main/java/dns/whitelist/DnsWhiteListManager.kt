/*
 * Syncs a domain whitelist across a remote server reached through ServerHostClient, the HttpDnsDao
 * database, and an in-memory TaggedCache from a CacheFactory shared through the companion object.
 * Reads go through whiteListCache, which queries the database. loadIfStale and isHostCached start
 * whiteListLoader when that cache is empty or the pull timestamp in preferences is unset or seven
 * days old. A successful fetch writes the database and stamps the pull time; refreshFromNet also
 * replaces the cached list, notifies HostListenerRegistry and clears latelyIp on HTTP-DNS
 * addresses. The requesting flag stops the loader and refreshFromNet from fetching at the same
 * time.
 */
package dns.whitelist

import app.dns.HostRequest
import app.dns.HostResponse
import app.dns.ServerHostClient
import app.dns.DnsServerApi
import app.httpdns.HostListenerRegistry
import app.httpdns.HttpDnsDao
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import config.AppEnvironment
import config.DeviceResource
import config.DnsConfig
import dns.DnsType
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import provider.PackageInfoProvider
import request.cache.CacheFactory
import request.cache.CachedRequest
import request.cache.Logger
import request.cache.TaggedCache
import util.StringHelper
import util.TimeUtils

/**
 * 域名白名单的远程拉取、缓存以及与 IP 缓存的协调。
 */
class DnsWhiteListManager(
    private val env: AppEnvironment,
    private val dnsConfig: DnsConfig,
    val deviceResource: DeviceResource,
    val databaseHelper: HttpDnsDao,
    val httpClient: ServerHostClient?,
    private val statHelper: HttpStatHelper?,
) {
    private val logger: Logger by lazy { deviceResource.logger() }

    /**
     * Every manager instance gets the same factory from obtain, so the cache key below refers to
     * one shared entry.
     */
    val cache: CacheFactory<DomainWhiteEntity> by lazy {
        obtain(deviceResource.executor())
    }

    /** 白名单的内存缓存，数据来自数据库。 */
    private val whiteListCache: TaggedCache<DomainWhiteEntity> by lazy {
        cache.createQuery { databaseHelper.queryWhiteDomainList() }
            .tag(WHITE_LIST_CACHE_KEY)
    }

    private val whiteListLoader: CachedRequest<DomainWhiteEntity> by lazy {
        // Returns an empty list at once when another fetch holds the requesting flag, so two
        // overlapping loads never both hit the network. The database and pull time change only
        // when the server returned at least one host.
        cache.createRequest {
            if (!requesting.compareAndSet(false, true)) {
                logger.debug(TAG, "has already request white ..")
                return@createRequest emptyList()
            }

            logger.debug(TAG, "send white list request.")

            val fetchedHosts = httpClient?.fetchWithFallback(request) ?: emptyList()
            if (fetchedHosts.isNotEmpty()) {
                databaseHelper.updateWhiteDomainList(fetchedHosts)
                savePullTime()
                logger.info(
                    TAG,
                    "get white list from net ,size is ${fetchedHosts.size},update time ${
                        TimeUtils.nowString()
                    }"
                )
            }
            requesting.set(false)
            fetchedHosts
        }.withCondition(::isPullExpired)
            .withKey(WHITE_LIST_CACHE_KEY)
    }

    /**
     * reportSuccess and reportFailure pass identical arguments except for the leading success
     * flag.
     */
    private fun reportSuccess(reqId: String?, traceId: String?, host: String?) {
        statHelper?.reportHttpDns(
            true,
            reqId,
            traceId,
            env.envName(),
            deviceResource.deviceInfo().statLabel(),
            dnsConfig.region(),
            host
        )
    }

    private fun reportFailure(reqId: String?, traceId: String?, host: String?) {
        statHelper?.reportHttpDns(
            false,
            reqId,
            traceId,
            env.envName(),
            deviceResource.deviceInfo().statLabel(),
            dnsConfig.region(),
            host
        )
    }

    private fun savePullTime() {
        // Locks on the same monitor as isPullExpired, so an expiry check never runs in the middle
        // of writing the timestamp.
        synchronized(this) {
            deviceResource.preferences()
                .edit()
                .putLong(PREFS_DN_LIST_PULL_TIME, TimeUtils.nowMillis())
                .apply()
        }
    }

    /**
     * Joins host, environment and region with no separator, and a blank region becomes "-1". For
     * example, "a.com", "test" and a blank region give "a.comtest-1". A null environment is
     * written as the text "null".
     */
    fun buildCacheKey(host: String, environment: String?): String {
        val cn = dnsConfig.region()
        val validCn = if (cn.isBlank()) "-1" else cn
        return host + environment + validCn
    }

    private val packageName: String by lazy {
        val pkg = HeyCenter.getService(
            PackageInfoProvider::class.java
        )
        StringHelper.toSafeString(pkg?.packageName())
    }

    /**
     * 仅当 DB 为空且拉取时间为空时写入内置白名单。
     */
    fun setInnerWhiteList(innerHosts: List<String>?) {
        if (innerHosts == null) return
        val current = databaseHelper.queryWhiteDomainList()
        val pullTime = deviceResource.preferences().getLong(PREFS_DN_LIST_PULL_TIME, 0L)
        // Both conditions must hold, so built-in hosts never overwrite a list that came from the
        // network or one that was stored earlier.
        if (current.isEmpty() && pullTime == 0L) {
            logger.info(TAG, "setInnerWhiteList:$innerHosts")
            val entities = ArrayList<DomainWhiteEntity>()
            for (h in innerHosts) {
                entities.add(DomainWhiteEntity(h))
            }
            databaseHelper.updateWhiteDomainList(entities)
        }
    }

    fun isForceLocalDns(host: String): Boolean {
        return deviceResource.preferences().getBoolean(PREFS_KEY_FORCE_LOCAL_DNS_PREFIX + host, false)
    }

    /**
     * 若内存缓存为空或拉取已过期，则加载白名单。
     */
    fun loadIfStale() {
        // A pull time of 0 counts as expired, because the current time minus 0 is far more than
        // seven days.
        if (whiteListCache.items.isEmpty() || isPullExpired()) {
            whiteListLoader.load()
        }
    }

    /**
     * 判断域名是否在白名单缓存中，必要时触发拉取。
     */
    fun isHostCached(host: String): Boolean {
        // Three cases follow. If the host is listed, it returns true, and it also refreshes when
        // no pull was ever recorded. If it is not listed and there was no pull or the list is
        // empty, it refreshes and returns false. Otherwise it returns false with no request.
        val pullTime = deviceResource.preferences().getLong(PREFS_DN_LIST_PULL_TIME, 0L)
        val whited = whiteListCache.items.map { it.host }
        if (whited.contains(host)) {
            logger.info(TAG, "host:$host hit cache ,last update time is $pullTime")
            if (pullTime == 0L) {
                whiteListLoader.refresh()
            }
            return true
        }
        if (pullTime == 0L || whited.isEmpty()) {
            logger.info(
                TAG,
                "host:$host not hit cache，local size is ${whited.size},last update time is $pullTime and will send request "
            )
            whiteListLoader.refresh()
            return false
        }
        logger.info(TAG, "host:$host cache not hit ,last update time is $pullTime")
        return false
    }

    /**
     * Writes to the database first, then puts a copy of the cached list with the host appended
     * back under the shared key. Neither step checks whether the host is already present.
     */
    fun addToWhiteList(host: String) {
        val entity = DomainWhiteEntity(host)
        databaseHelper.addWhiteList(listOf(entity))
        val cacheCore = cache.createCore()
        val copy = cacheCore.get(WHITE_LIST_CACHE_KEY).toMutableList()
        copy.add(DomainWhiteEntity(host))
        cacheCore.put(WHITE_LIST_CACHE_KEY, copy)
    }

    fun isPullExpired(): Boolean = synchronized(this) {
        val last = deviceResource.preferences().getLong(PREFS_DN_LIST_PULL_TIME, 0L)
        // The window is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        TimeUtils.nowMillis() - last >= CACHE_EXPIRE_MILLIS
    }

    fun refreshFromNet(): Boolean {
        // Returns false at once without fetching when another fetch is running.
        if (!requesting.compareAndSet(false, true)) return false
        logger.info(TAG, "resend white list request.")
        var fetched: List<DomainWhiteEntity>? = null
        if (httpClient != null) {
            fetched = httpClient.fetchWithFallback(request)
            if (fetched != null) {
                logger.info(
                    TAG,
                    "refresh white list from net ,size is ${fetched.size},update time ${
                        TimeUtils.nowString()
                    }"
                )
                if (!fetched.isEmpty()) {
                    databaseHelper.updateWhiteDomainList(fetched)
                    savePullTime()
                    // Besides writing the database, this puts the new list into the cache core
                    // directly, which the loader path does not do.
                    cache.createCore().put(WHITE_LIST_CACHE_KEY, fetched)
                    val names = ArrayList<String>()
                    for (ent in fetched) {
                        names.add(ent.host)
                    }
                    HostListenerRegistry.notifyHosts(names)
                    // After a refresh, the latelyIp of each listed host's cached addresses is
                    // cleared. The address is the HTTP-DNS record of the host on the current carrier.
                    for (ent in fetched) {
                        val list = listOfNotNull(databaseHelper.queryAddressInfo(ent.host, DnsType.TYPE_HTTP, StringHelper.normalize(deviceResource.appEnv.carrier)))
                        for (addr in list) {
                            addr.latelyIp = null
                        }
                    }
                }
            }
        }
        requesting.set(false)
        // The result is true only when a non-empty list was fetched. A null or empty response
        // gives false.
        return !fetched.isNullOrEmpty()
    }

    /**
     * Created once and shared by whiteListLoader and refreshFromNet.
     */
    private val request: HostRequest<List<DomainWhiteEntity>?> by lazy {
        val hostRequest = HostRequest<List<DomainWhiteEntity>?>(
            DnsServerApi.Path.whiteList(),
            true,
            mapOf("TAP-APP" to packageName)
        )
        // The validator rejects a null or empty list.
        hostRequest.setValidator { list: List<DomainWhiteEntity>? -> !(list == null || list.isEmpty()) }
        // Each response is reported as a success or a failure before parsing. The body is split on
        // commas and blank pieces are dropped, so "a.com,,b.com" gives two entities. Pieces are
        // not trimmed.
        hostRequest.parseWith { response: HostResponse? ->
            if (response != null && response.isSuccess()) {
                reportSuccess(hostRequest.path(), "", response.message())
            } else {
                reportFailure(hostRequest.path(), "", response?.message())
            }
            response?.body()
                ?.split(",")
                ?.filter { !it.isBlank() }
                ?.map { host -> DomainWhiteEntity(host) }
        }
    }

    companion object {
        private const val TAG: String = "WhiteDnsLogic"

        private const val PREFS_DN_LIST_PULL_TIME: String = "dn_list_pull_time"

        private const val PREFS_KEY_FORCE_LOCAL_DNS_PREFIX: String = "gslb_force_local_dns_"

        /**
         * Seven days in milliseconds, used only by isPullExpired.
         */
        private val CACHE_EXPIRE_MILLIS: Long = 24L * 60L * 60L * 1000L * 7L

        private const val WHITE_LIST_CACHE_KEY: String = "white_domain_cache_key"

        @Volatile
        private var instance: CacheFactory<DomainWhiteEntity>? = null

        /**
         * Double-checked locking on the class object creates the factory once. The executor is
         * used only on the first call, and later calls ignore it.
         */
        fun obtain(executor: ExecutorService): CacheFactory<DomainWhiteEntity> {
            if (instance == null) {
                synchronized(DnsWhiteListManager::class.java) {
                    if (instance == null) {
                        instance = CacheFactory.createWithExecutor(executor)
                    }
                }
            }
            return instance!!
        }
    }

    // 防止同时发起多个白名单请求
    private val requesting = AtomicBoolean(false)
}
