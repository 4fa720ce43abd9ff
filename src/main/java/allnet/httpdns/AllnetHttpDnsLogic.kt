/*
 * Resolves host names through per-host AllnetDnsLookup objects and reports lookup outcomes to
 * callbacks, all behind one process-wide instance held in the companion. init builds that instance
 * once under a class lock. Until then the static lookup, dispatchResult and getGlobalStatus calls
 * return null, do nothing or return 0. A lookup rejects disabled, empty or IP-literal hosts, asks
 * a cached or new sub-handler, then attaches InetAddress objects to each returned IpInfo.
 */
package allnet.httpdns

import android.content.Context
import app.httpdns.DnsState
import app.httpdns.HttpDnsDao
import env.AppEnvironment
import env.DeviceResource
import env.Environment
import okhttp3.httpdns.IpInfo
import util.UrlUtils
import util.nullToEmpty
import util.orZero
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService

internal class AllnetHttpDnsLogic(
    private val envVariant: AppEnvironment,
    private val httpDnsDao: HttpDnsDao,
    val deviceResource: DeviceResource,
    private val allnetDnsConfig: AllnetDnsConfig
) {

    /**
     * Resolved lazily on first use; postCallbacks is its only reader.
     */
    private val appContext by lazy { deviceResource.context.applicationContext }
    private val logger by lazy { deviceResource.logger }
    private val executor by lazy { deviceResource.executor }
    /**
     * One AllnetDnsLookup per host name; lookupSubHandler removes an entry again as soon as its
     * lookup reports it is not busy.
     */
    private val subHandlers = ConcurrentHashMap<String, AllnetDnsLookup>()
    /**
     * Read once at construction; status, lookupHosts and dispatchResult all check it first.
     */
    private val enabled = envVariant.isEnabled

    companion object {
        private const val TAG = "AllnetHttpDnsLogic"

        private var instance: AllnetHttpDnsLogic? = null

        private var commandHandler: DnsSyncHandler? = null

        private var region: String = ""

        /**
         * Combined with enabled in status and both lookup paths; while it stays true, only enabled
         * decides.
         */
        private var globalEnabled = true

        /**
         * Returns null for a null context. Otherwise the first call builds the instance inside a
         * class lock with a second null check, and every later call returns that same instance,
         * ignoring its own arguments. An empty appId or appSecret makes the constructor throw
         * IllegalArgumentException and leaves instance null.
         */
        fun init(
            context: Context?,
            region: String,
            appId: String,
            appSecret: String,
            executor: ExecutorService,
            deviceResource: DeviceResource
        ): AllnetHttpDnsLogic? {
            return if (context == null) {
                null
            } else instance ?: synchronized(AllnetHttpDnsLogic::class.java) {
                instance ?: initInstance(context, region, appId, appSecret, executor, deviceResource).also {
                    instance = it
                }
            }
        }

        fun handleCommand(
            context: Context?,
            requestId: String?,
            requestCode: Int?,
            command: String?
        ): Boolean {
            return commandHandler?.canRequest(context, requestId, requestCode, command) ?: false
        }

        fun setRegion(region: String) {
            Companion.region = region
        }

        fun getGlobalStatus(): Int {
            // 0 before init; otherwise 1 only while both enabled and globalEnabled are true.
            return instance?.status.orZero()
        }

        fun lookup(host: String, url: String, onlyCache: Boolean): List<IpInfo>? {
            return instance?.lookupHosts(host, url, onlyCache)
        }

        fun dispatchResult(callback: DnsSyncHandler?, url: String, ip: String, result: DnsState) {
            instance?.dispatchResult(callback, url, ip, result)
        }

        private fun initInstance(
            context: Context,
            region: String,
            appId: String,
            appSecret: String,
            executor: ExecutorService,
            deviceResource: DeviceResource
        ): AllnetHttpDnsLogic {
            setRegion(region)
            // Only the environment gets the upper-cased region: "sg" becomes "SG" here but stays
            // "sg" in AllnetDnsConfig and the companion.
            val envVariant = AppEnvironment(Environment.RELEASE, region.uppercase(Locale.getDefault()))
            val httpDnsDao = HttpDnsDao.obtain(context)
            // Return value is not used
            context.getSharedPreferences("allnetHttpDnsInstance", Context.MODE_PRIVATE)
            val allnetDnsConfig = AllnetDnsConfig(true, region, appId, appSecret)
            return AllnetHttpDnsLogic(envVariant, httpDnsDao, deviceResource, allnetDnsConfig)
        }
    }

    init {
        require(allnetDnsConfig.appId.isNotEmpty()) {
            "appId cannot be null"
        }
        require(allnetDnsConfig.appSecret.isNotEmpty()) {
            "appSecret cannot be null"
        }
        // The appId is logged in clear while the secret is masked.
        logger.debug(TAG, "init. appId:${allnetDnsConfig.appId}, appSecret:***")
    }

    private val status: Int
        get() = if (!enabled || !globalEnabled) 0 else 1

    /**
     * Each rejected case returns null, checked in order: disabled instance, empty host, global
     * switch off, then a host that is already an IP literal such as 10.0.0.1. Each IpInfo from the
     * sub-handler then has its address fields filled in place.
     */
    private fun lookupHosts(host: String, url: String, onlyCache: Boolean): List<IpInfo>? {
        return when {
            !enabled -> null
            host.isEmpty() -> {
                logger.warn(TAG, "ignore empty host. url:$url")
                null
            }
            !globalEnabled -> {
                logger.debug(TAG, "allnet global disabled. ignore host:$host")
                null
            }
            UrlUtils.isIp(host) -> {
                logger.warn(TAG, "ignore ip. host($host)")
                null
            }
            else -> lookupSubHandler(host, url, onlyCache)?.also { ipInfoList ->
                ipInfoList.forEach(::fillInetAddress)
                if (ipInfoList.size.orZero() > 0) {
                    logger.info(TAG, "lookup ext dns " + ipInfoList)
                }
            }
        }
    }

    private fun lookupSubHandler(host: String, url: String, onlyCache: Boolean): List<IpInfo>? {
        return if (globalEnabled) {
            // Reuses the lookup already stored for this host, otherwise creates one and stores it
            // under the host name.
            val subHandler = if (subHandlers.containsKey(host)) {
                subHandlers[host]!!.also {
                    logger.debug(TAG, "get exist sub($host)")
                }
            } else {
                AllnetDnsLookup(host, envVariant, deviceResource, httpDnsDao).let {
                    subHandlers[host] = it
                    logger.debug(TAG, "create sub($host)")
                    it
                }
            }
            val resultList = subHandler.lookupDnsList(url, onlyCache, allnetDnsConfig.appId, allnetDnsConfig.appSecret)
            // A sub-handler that is not busy after the lookup has its cache cleared and is
            // dropped, so the next lookup for that host builds a fresh one.
            if (!subHandler.isBusy) {
                subHandler.clearCache()
                subHandlers.remove(host)
                logger.debug(TAG, "sub ($host) cache release")
            } else {
                logger.debug(TAG, "sub($host) still in the cache")
            }
            resultList
        } else null
    }

    /**
     * IPv4 strings become bytes paired with the host name through getByAddress, and IPv6 literals
     * are parsed by getByName; neither does a DNS query. Other strings leave the fields untouched,
     * and a failure is only logged, so the entry is still returned without an address.
     */
    private fun fillInetAddress(ipInfo: IpInfo) {
        try {
            if (UrlUtils.isIpv4(ipInfo.ip)) {
                ipInfo.inetAddress = InetAddress.getByAddress(ipInfo.host, UrlUtils.ipToBytes(ipInfo.ip))
                ipInfo.inetAddressList = CopyOnWriteArrayList(listOf(ipInfo.inetAddress))
            } else if (UrlUtils.isIpv6(ipInfo.ip)) {
                ipInfo.inetAddress = InetAddress.getByName(ipInfo.ip)
                ipInfo.inetAddressList = CopyOnWriteArrayList(listOf(ipInfo.inetAddress))
            }
        } catch (e: UnknownHostException) {
            logger.error(TAG, "create inetAddress fail " + ipInfo.ip)
        }
    }

    private fun dispatchResult(callback: DnsSyncHandler?, url: String, ip: String, result: DnsState) {
        // Dropped when the instance is disabled or the url is empty.
        if (!enabled || url.isEmpty()) return
        postCallbacks(callback, url, ip, result)
    }

    private fun postCallbacks(callback: DnsSyncHandler?, url: String, ip: String, result: DnsState) {
        // Runs on the device executor, so the caller returns before any callback fires; both
        // receivers get the same values, with a null error message passed as an empty string.
        executor.execute {
            callback?.initialize(
                appContext,
                url,
                ip,
                result.fresh,
                result.expired,
                result.errorMessage.nullToEmpty()
            )
            commandHandler?.initialize(
                appContext,
                url,
                ip,
                result.fresh,
                result.expired,
                result.errorMessage.nullToEmpty()
            )
        }
    }
}
