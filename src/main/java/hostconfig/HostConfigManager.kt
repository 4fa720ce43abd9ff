/*
 * Scores IPs and maps host names to strategy names fetched from cloud config, serving them as an
 * IpStrategyStore. Scores are keyed by IP plus the current network type: each recorded failure
 * subtracts 0.3, and the weight is the score truncated to an Int. loadStrategies reads the host
 * list once, asynchronously, and fills ipStrategies. syncIfEmpty triggers a cloud update check
 * only once strategies exist. If none are loaded yet, it sets needsSync, and the load callback
 * repeats the sync after entries arrive.
 */
package hostconfig

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.observable.Schedulers
import com.heytap.nearx.taphttp.core.HeyCenter
import dornetec.DorneTecPlugin.IpStrategyStore
import java.util.concurrent.ConcurrentHashMap
import request.cache.Logger
import network.NetworkComponent
import util.nullToEmpty

class HostConfigManager(
    val heyCenter: HeyCenter,
    val cloudConfigCtrl: CloudConfigCtrl
) : IpStrategyStore {
    private val tag = "HostConfigManager"
    @Volatile
    private var configLoaded = false
    private var needsSync = false

    private val logger: Logger by lazy { heyCenter.logger }

    private val hostService: HostConfigService by lazy {
        cloudConfigCtrl.create(HostConfigService::class.java)
    }

    /**
     * An IP gets a separate score on each network type; a missing entry reads as 0.
     */
    private val ipScores: MutableMap<Pair<String, String>, Float> = ConcurrentHashMap()

    private var ipStrategies: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    override fun getIpWeight(ip: String): Int {
        val key = buildKey(ip)
        // toInt truncates toward zero, so one failure (-0.3) still gives 0, while four failures
        // (-1.2) give -1.
        return (if (ipScores.containsKey(key)) ipScores[key] ?: 0f else 0f).toInt()
    }

    override fun getStrategy(host: String, sync: Boolean): String {
        if (host.isBlank()) {
            return "default"
        }
        if (sync) {
            syncIfEmpty()
        }
        // Blank hosts and hosts absent from the loaded list both fall back to "default".
        return ipStrategies[host] ?: "default"
    }

    /**
     * Locking keeps the read-then-write below from losing a decrement when two failures are
     * recorded at once.
     */
    @Synchronized
    override fun recordFailedIp(ip: String) {
        val key = buildKey(ip)
        val score = if (ipScores.containsKey(key)) ipScores[key] ?: 0f else 0f
        ipScores[key] = score - 0.3f
    }

    fun loadStrategies() {
        if (!configLoaded) {
            synchronized(this) {
                if (configLoaded) {
                    return
                }
                // The flag is set before the load starts, so an empty or failed load is not
                // retried by later calls.
                configLoaded = true
            }
            logger.debug(tag, "load ip strategy configs from db..")
            hostService.getHostList()
                .observeOn(Schedulers.io())
                .subscribe {
                    if (it.isNotEmpty()) {
                        for (entity in it) {
                            ipStrategies[entity.host] = entity.strategy
                        }
                        logger.info(tag, "list of strategy is $ipStrategies")
                        // Replays a sync request made while the strategy map was still empty.
                        if (needsSync) {
                            syncIfEmpty()
                        }
                    }
                }
        }
    }

    fun syncIfEmpty(): Boolean {
        var isSynced = false
        if (ipStrategies.isNullOrEmpty()) {
            needsSync = true
        } else {
            logger.debug(tag, "sync local hosts ip strategy..")
            needsSync = false
            // 触发云控同步事件
            cloudConfigCtrl.checkUpdate()
            isSynced = true
        }
        return isSynced
    }

    /**
     * The network type comes from NetworkComponent; if that component is absent, the second part
     * of the key is the empty string.
     */
    private fun buildKey(ip: String): Pair<String, String> {
        return Pair(
            first = ip,
            second = heyCenter.getComponent(NetworkComponent::class.java)?.getNetworkType()
                .nullToEmpty()
        )
    }
}
