package dornetec

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter

interface DorneTecPlugin {

    /**
     * Insert interceptor into [HeyCenter]'s lookup chain
     */
    fun install(heytapCenter: HeyCenter)

    /**
     * Register monitors or something else, use product config here
     */
    fun initialize(cloudConfigCtrl: CloudConfigCtrl, heytapCenter: HeyCenter, productId: String)

    companion object {

        fun createPlugin(): DorneTecPlugin {
            return DefaultDorneTecPlugin()
        }
    }

    /**
     * Per-host strategy lookup and per-IP failure bookkeeping that the plugin reads while
     * reordering lookup results.
     */
    interface IpStrategyStore {

        fun getStrategy(hostName: String, sync: Boolean): String

        fun recordFailedIp(ip: String)

        fun getIpWeight(ip: String): Int
    }
}
