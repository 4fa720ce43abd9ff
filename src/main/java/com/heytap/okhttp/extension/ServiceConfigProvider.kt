/*
 * Answers ConfigCodeProvider by mapping a config service class to its code: the IPv6 config code,
 * the trace provider's code, or the HeyInitializer RETRY_URL and GSLB constants. Every pair
 * carries -1 as its second value. Classes are matched by equality, so any other class, including a
 * subclass, gets an empty code.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.api.ConfigCodeProvider
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp.trace.TraceConfigService
import com.heytap.nearx.tap.TapConfigService
import com.heytap.nearx.tap.TapStrategyService
import hostconfig.HostConfigService
import traceconfig.TraceConfigProvider

class ServiceConfigProvider(
    private val ipv6Config: IPv6Config,
    private val traceConfigProvider: TraceConfigProvider,
) : ConfigCodeProvider {
    override fun configCode(service: Class<*>): Pair<String, Int> {
        return when (service) {
            HostConfigService::class.java -> {
                Pair(ipv6Config.ipv6ConfigCode, -1)
            }

            TraceConfigService::class.java -> {
                Pair(traceConfigProvider.configCode(), -1)
            }

            TapConfigService::class.java -> {
                Pair(HeyInitializer.RETRY_URL, -1)
            }

            TapStrategyService::class.java -> {
                Pair(HeyInitializer.GSLB, -1)
            }

            else -> Pair("", -1)
        }
    }
}
