package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.api.ConfigCodeProvider
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp.trace.b_2
import com.heytap.nearx.tap.ah
import com.heytap.nearx.tap.p_2
import hostconfig.HostConfigService
import traceconfig.TraceConfigProvider

class ServiceConfigProvider(
    private val ipv6Config: IPv6Config,
    private val traceConfigProvider: TraceConfigProvider,
) : ConfigCodeProvider {
    /**
     * Maps each service class to its config code; the second value is always -1, and unknown
     * classes get an empty code.
     */
    override fun configCode(service: Class<*>): Pair<String, Int> {
        return when (service) {
            HostConfigService::class.java -> {
                Pair(ipv6Config.ipv6ConfigCode, -1)
            }

            b_2::class.java -> {
                Pair(traceConfigProvider.configCode(), -1)
            }

            ah::class.java -> {
                Pair(HeyInitializer.RETRY_URL, -1)
            }

            p_2::class.java -> {
                Pair(HeyInitializer.GSLB, -1)
            }

            else -> Pair("", -1)
        }
    }
}
