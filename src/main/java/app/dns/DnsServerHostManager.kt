/*
 * Resolves a domain to a list of server host records, serving them from a cache backed by a
 * database and refreshing them in the background from a host-list endpoint. getServerHosts loads
 * the stored records and filterValidHosts sorts them into fresh, expired and invalid ones. When
 * nothing fresh remains, refreshIfExpired checks a per-domain timestamp in SharedPreferences and
 * queues fetchServerHosts on the IO executor through refreshIfNotInFlight. fetchServerHosts parses
 * each body line with parseHostInfo, writes the results to the cache and the database, stores the
 * next refresh time and reports the outcome to the optional HttpStatHelper.
 */
package app.dns

import android.content.SharedPreferences
import android.text.TextUtils
import app.httpdns.HttpDnsDao
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.nearx.net.Request
import com.heytap.nearx.net.Response
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import constant.DnsKeys
import core.AppEnvironment
import core.DeviceResource
import core.DnsConfig
import core.HttpDnsResLoader
import dns.ExpirableList
import iinterface.IRequestHandler
import iinterface.PackageInfoProvider
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import request.cache.CacheFactory
import request.cache.Logger
import util.StringHelper
import util.TimeUtil

/**
 * 根据域名获取服务IP列表的管理类.
 * 内置了缓存,需要每次进行一次查询,加载本地缓存,并进行有效性和过期两个维度的校验.
 */

class DnsServerHostManager(
    private val environment: AppEnvironment,
    private val dnsConfig: DnsConfig,
    private val deviceResource: DeviceResource,
    private val databaseHelper: HttpDnsDao,
    private val httpStatHelper: HttpStatHelper?
) {

    /**
     * 待完成的任务列表
     */
    private val pendingHosts: MutableSet<String> = CopyOnWriteArraySet()

    /**
     * The preferences hold, for each domain, the time after which its host list is due for another
     * fetch, stored under "server_host.expired_at" followed by the domain.
     */
    private val prefs: SharedPreferences by lazy {
        deviceResource.sharedPreferences()
    }

    private val logger: Logger by lazy {
        deviceResource.logger()
    }

    /**
     * Keyed by domain: fetchServerHosts puts freshly parsed lists here, and getServerHosts reads
     * through it with a database query supplied as the loader.
     */
    val hostCache: CacheFactory<ServerHostInfo> by lazy {
        CacheFactory.create<ServerHostInfo>()
    }


    /**
     * Supplies the current key that stored records are matched against and that background fetches
     * are tagged with.
     */
    private val deviceInfo by lazy {
        deviceResource.deviceInfo()
    }

    /**
     * 从缓存中获取有效的ip地址列表
     * @param domain 域名
     * @param key gslb的key
     * @param ipList ip地址列表
     * @return 有效的ip地址列表
     */
    private fun filterValidHosts(domain: String, key: String, ipList: MutableList<ServerHostInfo>?): ExpirableList<ServerHostInfo> {
        // Stays empty unless ipList is non-null and non-empty, so null or empty input returns an
        // empty list.
        val validData = ExpirableList<ServerHostInfo>()
        if (ipList?.isEmpty() == false) {
            //无效本地记录
            val invalidServerHosts: MutableList<ServerHostInfo> = ArrayList()
            //可用并未过期
            val validServerHosts: MutableList<ServerHostInfo> = ArrayList()
            //可用但已过期本地记录
            val expiredServerHosts: MutableList<ServerHostInfo> = ArrayList()

            for (ipInfo in ipList) {
                // Records for another domain or key are skipped and left in ipList; only matching
                // records that are not valid are removed.
                if (ipInfo.isMatched(domain, key)) {
                    if (!ipInfo.isValid) {
                        invalidServerHosts.add(ipInfo)
                        continue
                    }
                    if (ipInfo.isExpired) {
                        expiredServerHosts.add(ipInfo)
                    } else {
                        validServerHosts.add(ipInfo)
                    }
                }
            }
            // 删除无效记录
            for (invalidServerHost in invalidServerHosts) {
                ipList.remove(invalidServerHost)
            }
            // Fresh records win, and expired ones are returned only when no fresh record matches,
            // flagged as expired so the caller schedules a refresh. For example, one fresh and two
            // expired matches give items holding just the fresh record with expired set to false.
            if (validServerHosts.isNotEmpty()) {
                validData.expired = false
                validData.items = validServerHosts
            } else {
                validData.expired = true
                validData.items = expiredServerHosts
            }

        }
        return validData
    }

    /**
     * 如果不在pending的队列中,添加任务
     * @param domain 域名
     * @param key gslb的key
     */
    private fun refreshIfNotInFlight(domain: String, key: String?) {
        // The domain stays marked while the synchronous fetch runs, so tasks that find it marked
        // skip their fetch. The fetched list is not used here; callers see the new data through
        // the cache and database.
        if (!pendingHosts.contains(domain)) {
            pendingHosts.add(domain)
            //获取
            fetchServerHosts(domain, key)
            pendingHosts.remove(domain)
        }
    }

    private fun refreshIfExpired(
        domain: String,
    ) {
        // The default of 0 makes a domain that was never fetched always due. The key is read on
        // the calling thread before the task is queued.
        val expiredAt = prefs.getLong("server_host.expired_at$domain", 0)
        if (expiredAt < TimeUtil.currentTimeMillis()) {
            val key = deviceInfo.currentKey()
            deviceResource.ioExecutor().execute {
                refreshIfNotInFlight(domain, key)
            }
        }
    }

    private fun reportFailure(
        serverHost: String, dnsServerHost: String, msg: String
    ) {
        // Both report methods send the same region, device id and app id and differ only in the
        // success flag.
        httpStatHelper?.reportHttpDns(
            false, serverHost, dnsServerHost, environment.region(), deviceResource.deviceInfo()
                .deviceId(), dnsConfig.appId(), msg
        )

    }

    private fun reportSuccess(
        serverHost: String, dnsServerHost: String, msg: String
    ) {
        httpStatHelper?.reportHttpDns(
            true, serverHost, dnsServerHost, environment.region(), deviceResource.deviceInfo()
                .deviceId(), dnsConfig.appId(), msg
        )
    }

    private fun parseHostInfo(domain: String, gslbKey: String, line: String): ServerHostInfo? {
        //未返回有效数据,返回null
        var info: ServerHostInfo? = null
        if (line.isNotEmpty()) {
            // A limit of 0 plus dropLastWhile removes trailing empty fields, so
            // "host.example,60,0," still yields three fields; any fields past the third are
            // ignored.
            val fields = Regex(",").split(line, 0).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            if (fields.size >= 3) {
                info = ServerHostInfo(domain, gslbKey)
                info.host = fields[0]
                try {
                    val interval = fields[1].toInt()
                    // A zero or negative lifetime discards the line.
                    if (interval <= 0) {
                        return null
                    }
                    // The lifetime is in seconds, so "host.example,600,1" gives expiredAt of now
                    // plus 600000 ms, scheme https and port 443. Any type other than 1 gives http
                    // and port 80. A non-numeric lifetime or type makes the line parse to null.
                    info.expiredAt = interval * 1000 + TimeUtil.currentTimeMillis()
                    val type = fields[2].toInt()
                    info.scheme = if (type == 1) {
                        "https"
                    } else {
                        "http"
                    }
                } catch (e: Throwable) {//解析失败,服务器数据返回异常,直接返回null
                    return null
                }
                info.port = if ("https" == info.scheme) {
                    443
                } else {
                    80
                }
                info.weight = 1
            }
        }
        return info
    }

    @Throws(IOException::class)
    fun Request.sendRequest(): Response {
        // The handler is looked up from HeyCenter on every call, and its IOException propagates to
        // the caller.
        return (HeyCenter.getService(IRequestHandler::class.java) as IRequestHandler).doRequest(this)
    }

    /**
     * 获取指定域名的ip地址列表
     * @param domain 域名
     * @param key gslb的key
     * @return 有效的ip地址列表
     */
    private fun fetchServerHosts(domain: String, key: String?): MutableList<ServerHostInfo>? {
        val url = DnsServerApi.baseUrl(environment) + DnsServerApi.Path.serverList() + "?region=" + environment.region()
        val builder = Request.Builder().url(url)
        builder.timeout(TIMEOUT_MS, TIMEOUT_MS, TIMEOUT_MS)
        builder.header("Connection", "Close")
        builder.header(DnsServerApi.Header.name(), DnsServerApi.Header.value())
        builder.header(
            "Package-Name",
            HeyCenter.getService(PackageInfoProvider::class.java)!!.packageName()
        )
        builder.header("TAP-GSLB-KEY", deviceResource.gslbKey())

        // The prefix check ignores case.
        if (domain.startsWith("https:", true)) {
            builder.header("forceHttps", "1")
        }
        logger.debug("DnsServerHost.Manager", "request host server. url:$url ,header:" + builder.headers())
        var gslbKey: String? = key
        var debugPort: Int? = null
        // Any exception becomes a failed DnsServerResponse carrying the exception text, so the
        // code below handles network errors the same way as server failures.
        var response = try {
            val response = builder.build().sendRequest()
            val newGslbKey = response?.headers()?.get("TAP-GSLB-KEY")
            // The header key replaces the caller's key for tagging parsed records only when the
            // caller passed the default key. updateGslbKey receives the header value in every
            // case.
            if (key == DnsKeys.DEFAULT.value() && !TextUtils.isEmpty(newGslbKey)) {
                //下发成功,初始化完成后一致的情况下使用最新的 GSLB KEY 做后续处理
                gslbKey = newGslbKey
            }
            deviceResource.updateGslbKey(newGslbKey)
            val port = response.headers()["httpdns_debug_port"]
            // A non-numeric port header yields null, which means no port override.
            debugPort = if (port == null) {
                null
            } else {
                port.toIntOrNull()
            }
            DnsServerResponse.create("DnsServerHost.Manager", url, response, true, environment, logger)
        } catch (e: Exception) {
            logger.error("DnsServerHost.Client", "request server ip failed", e)
            DnsServerResponse(null, false, null, e.toString())
        }
        var hosts: MutableList<ServerHostInfo>? = null

        if (response.isSuccess()) {
            reportSuccess(DnsServerApi.Path.serverList(), "", StringHelper.stringOrEmpty(response.message()))
            val body = response.body()
            if (!body.isNullOrEmpty()) {
                var expireTime = Long.MAX_VALUE
                val now = TimeUtil.currentTimeMillis()
                //5分钟后重新刷新记录
                prefs.edit().putLong("server_host.expired_at$domain", now + 5 * 60 * 1000).apply()
                val hostList = mutableListOf<ServerHostInfo>()
                val lines = Regex("\\r?\\n").split(body, 0).iterator()
                while (lines.hasNext()) {
                    val line = lines.next()
                    val info = parseHostInfo(domain, StringHelper.stringOrEmpty(gslbKey), line)
                    if (info == null || !info.isValid) {
                        continue
                    }
                    if (!environment.isRelease()) {
                        if (debugPort != null) {
                            // In non-release builds only, the debug port replaces the 443 or 80 on
                            // each parsed host.
                            info.port = StringHelper.intOrZero(debugPort)
                        }
                    }
                    hostList.add(info)
                    // expireTime ends as the earliest expiry among the parsed records.
                    if (expireTime > info.expiredAt) {
                        expireTime = StringHelper.longOrZero(info.expiredAt)
                    }
                }
                if (hostList.isNotEmpty()) {
                    hostCache.createCore().put(domain, hostList)
                    databaseHelper.updateServerHostList(domain, gslbKey, hostList)
                    //获取更新后的数据库,查询当前所有记录(包含本次新增),确认下一次更新的时间
                    databaseHelper.queryServerHostList()?.let {
                        for (ipInfo in it) {
                            if (ipInfo.expiredAt < expireTime) {
                                expireTime = ipInfo.expiredAt
                            }
                        }
                    }
                    if (expireTime != Long.MAX_VALUE) {
                        prefs.edit().putLong("server_host.expired_at$domain", expireTime).apply()
                    }
                    hosts = hostList
                }
            } else {
                logger.info(
                    "DnsServerHost.Manager", "updateServerHostThread success but body empty. msg:" + StringHelper.stringOrEmpty(
                        response.message()
                    )
                )
            }
        } else {
            reportFailure(DnsServerApi.Path.serverList(), "", StringHelper.stringOrEmpty(response.message()))
            logger.warn(
                "DnsServerHost.Manager", "updateServerHostThread failed. msg:" + StringHelper.stringOrEmpty(
                    response.message()
                )
            )
        }
        return hosts
    }

    /**
     * A null or empty domain returns null without touching the cache.
     */
    fun getServerHosts(domain: String?): MutableList<ServerHostInfo>? {
        if (domain.isNullOrEmpty()) {
            return null
        }
        // 获取域名对应的ip列表
        var hosts = hostCache.createListQuery {
            databaseHelper.queryServerListByHost(domain) ?: emptyList()
        }.withKey(domain).load(domain)
        // 从缓存和数据库中获取有效的ip地址列表
        var validData =
            filterValidHosts(domain, StringHelper.stringOrEmpty(deviceInfo.currentKey()), hosts.toMutableList())
        val hostList = validData.items
        if (!hostList.isNullOrEmpty()) {
            HttpDnsResLoader.dnsOptimizedList
                .addAll(hostList.map { it.host }.filterNotNull().toList())
            HttpDnsResLoader.dnsOptimizedList
                .addAll(hostList.filter { it.scheme != "https" }.map { it.presetHost.replace("http://", "") })
        }
        logger.debug("DnsServerHost.Manager", "get ip list ${domain} from cache:${validData.items},${validData}")
        //1.没有有效的IP列表,或这IP列表中,没有IP是可用的情况下需要去拉取新的列表
        //2.数据的过期时间检查
        if (validData.items.isNullOrEmpty() || validData.expired) {
            refreshIfExpired(domain)
            if (validData.items == null || validData.items?.isEmpty() != false) {
                return null
            }
        }
        // 任一host包含"-"时不返回列表
        if (validData.items?.any { it.host.contains("-") } == true) {
            return null
        }
        return validData.items?.toMutableList()
    }

    /**
     * TIMEOUT_MS, 3000 ms, is passed for all three timeouts set on each host-list request.
     */
    companion object {

        /**
         * 默认超时设置
         */
        private val TIMEOUT_MS = 3000

    }

}
