/*
 * Connects the plugin to HeyCenter and gives the lookup interceptor its per-host strategy and
 * per-IP weight. install adds a StrategyInterceptor that calls back into getStrategy and
 * getIpWeight. initialize registers this object for request events, loads the product's strategy
 * store from HostConfigRegistry and builds the reporter. Until initialize has run, the store is
 * null, so lookups get "default" and weight 0. Connection failures are passed back to the store as
 * failed IPs and reported.
 */
package dornetec

import callback.CallInfo
import callback.EventCallback
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import request.cache.RequestEvent
import hostconfig.HostConfigRegistry
import java.net.InetSocketAddress

internal class DefaultDorneTecPlugin : DorneTecPlugin, EventCallback {

    /**
     * Volatile so the reporter set in initialize is seen by interceptor and event callbacks
     * running on other threads.
     */
    @Volatile
    var reporter: HttpStatReporter? = null
        private set

    /**
     * Null until initialize runs; every reader uses a safe call and supplies its own fallback.
     */
    @Volatile
    private var strategyStore: DorneTecPlugin.IpStrategyStore? = null

    override fun install(heytapCenter: HeyCenter) {
        heytapCenter.addLookupInterceptors(StrategyInterceptor(this, heytapCenter.logger))
    }

    override fun initialize(cloudConfigCtrl: CloudConfigCtrl, heytapCenter: HeyCenter, productId: String) {
        heytapCenter.registerEvent(this)
        strategyStore = HostConfigRegistry.getOrCreateManager(productId, heytapCenter, cloudConfigCtrl)
            .apply { loadStrategies() }
        val statCallback = heytapCenter.getComponent(StatisticCallback::class.java)
        reporter = HttpStatReporter(context = heytapCenter.context, appCode = HttpStatHelper.APP_CODE, statCallback = statCallback, logger = heytapCenter.logger)
    }

    override fun onEvent(event: RequestEvent, call: CallInfo, vararg obj: Any) {
        when (event) {
            RequestEvent.CONNECTION_FAILED -> {
                obj.getOrNull(0)?.let {
                    if (it is InetSocketAddress) {
                        // An unresolved socket address has a null InetAddress, so an empty ip is
                        // recorded and reported in that case.
                        val ip = it.address?.hostAddress ?: ""
                        strategyStore?.recordFailedIp(ip)
                        // event id reported for a failed connection
                        reporter?.reportEvent(
                            "10002",
                            Pair("host", it.hostString ?: ""),
                            Pair("address", ip)
                        )
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Passes sync as false to the store; returns "default" when no store has been loaded yet.
     */
    fun getStrategy(hostName: String): String = strategyStore?.getStrategy(hostName, false) ?: "default"

    fun getIpWeight(address: String): Int {
        // An empty address never reaches the store, and a missing store also gives weight 0.
        return if (address.isNotEmpty()) strategyStore?.getIpWeight(address) ?: 0 else 0
    }
}
