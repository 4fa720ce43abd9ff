/*
 * Keeps the dnUnitSet string for each host in a cache keyed by host and current net unit, backed
 * by the HttpDnsDao database. saveDomainUnit writes one entity to the cache and then to the
 * database. lookupDnUnitSet asks the cache through a query whose loader reads database rows
 * matching the current net unit and network id. All instances share one CacheFactory, created
 * lazily by obtainCache in the companion.
 */
package zendera

import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import request.cache.CacheFactory
import request.cache.Logger
import config.DeviceResource
import config.DnsConfig
import app.httpdns.HttpDnsDao
import text.TextChecks
import java.util.concurrent.ExecutorService

/**
 * DnUnit信息获取逻辑的核心实现
 */
class DnUnitLogic(
        val dnsConfig: DnsConfig,
        val deviceResource: DeviceResource,
        val databaseHelper: HttpDnsDao,
        private val statHelper: HttpStatHelper?
) {

    // host与DomainUnitEntity列表映射的缓存
    private val cacheLazy: CacheFactory<DomainUnitEntity> by lazy {
        // The first access creates or reuses the companion cache; the IO executor matters only
        // when it is first created.
        obtainCache(deviceResource.ioExecutor())
    }

    // 日志
    private val loggerLazy: Logger by lazy { deviceResource.logger() }

    /**
     * Example: host "a.example" with a blank net unit gives "a.example#-1", and net unit "7" gives
     * "a.example#7", so a change of net unit moves reads and writes to a different key.
     */
    fun buildCacheKey(host: String): String {
        val netUnitValue = dnsConfig.netUnit()
        val netUnitStr = if (TextChecks.isBlank(netUnitValue)) UNSET_VALUE else netUnitValue
        return "$host#$netUnitStr"
    }


    fun getDomainUnitCache(): CacheFactory<DomainUnitEntity> {
        return cacheLazy
    }

    /**
     * 直接保存host对应的dnUnitSet
     */
    fun saveDomainUnit(host: String, dnUnitSet: String, expiredTime: Long,type: String, sync: Boolean): Boolean {

        var result = true

        // An empty host or dnUnitSet returns false with nothing written; otherwise the method
        // returns true whatever the cache and database calls do.
        if (host.isEmpty() || dnUnitSet.isEmpty()) {
            result = false
        } else {
            getLogger().info(TAG, "directSave. host:$host, dnUnitSet:$dnUnitSet, expiredTime:$expiredTime,type:$type , sync:$sync")
            val domainUnitEntity = DomainUnitEntity(dnUnitSet, 0, host)
            val key = buildCacheKey(host)
            // aug and adg get the current net unit and network id, the same two values
            // lookupDnUnitSet filters database rows on, so a saved row matches later lookups while
            // both stay unchanged.
            domainUnitEntity.aug = dnsConfig.netUnit()
            domainUnitEntity.adg = deviceResource.networkState().networkId()
            // The key now holds a list with only this entity, written before the database update.
            getDomainUnitCache().createCore().put(key,listOf(domainUnitEntity))

            databaseHelper.updateDomainUnit(domainUnitEntity)
        }
        return result
    }

    /***
     * 从数据库返回host对应的dnUnitSets, 首先查本地缓存，查不到再查数据库
     */
    fun lookupDnUnitSet(host: String): String? {
        val key = buildCacheKey(host)
        //查本地缓存是否存在host对应的dnUnit版本号。
        val entity: DomainUnitEntity? = getDomainUnitCache().createQuery {
            //数据库查询关键字：host，netUnit，netId
            val netUnit = dnsConfig.netUnit()
            // Rows must match both fields. The first item of the tagged query result is used, and
            // an empty result gives null.
            databaseHelper.queryDomainUnits(host).filter { it.aug == netUnit }
                    .filter { it.adg == deviceResource.networkState().networkId() }
        }.tag(key).items.firstOrNull()
        return entity?.dnUnitSet
    }

    private fun getLogger(): Logger {
        return loggerLazy
    }

    companion object {
        private const val TAG = "DnUnitLogic"
        private const val UNSET_VALUE = "-1"
        val NULL_SET_MARKER = "special-null-set"

        fun getUnsetValue(): String = UNSET_VALUE

        @Volatile
        private var domainUnitCache: CacheFactory<DomainUnitEntity>? = null


        /**
         * Double-checked locking: the volatile field lets later calls skip the lock, and the
         * second null check inside the lock stops two threads from each creating a cache.
         */
        fun obtainCache(executor: ExecutorService): CacheFactory<DomainUnitEntity> {
            return if (domainUnitCache == null) {
                synchronized(DnUnitLogic::class.java) {
                    if (domainUnitCache == null) {
                        domainUnitCache = CacheFactory.createWithExecutor(executor)
                    }
                }
                domainUnitCache!!
            } else {
                domainUnitCache!!
            }
        }

    }

}
