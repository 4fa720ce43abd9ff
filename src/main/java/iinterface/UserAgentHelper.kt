/*
 * Keeps one default User-Agent per center, which is set and read by center.
 */
package iinterface

import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.Collections
import java.util.WeakHashMap

/**
 * Holds the default User-Agent of each center.
 */
object UserAgentHelper {
    /**
     * Weak keys let a collected center's entry go, and the synchronized wrapper lets threads share
     * the map.
     */
    private val userAgents: MutableMap<HeyCenter, String> = Collections.synchronizedMap(WeakHashMap())

    fun setDefaultUserAgent(center: HeyCenter, ua: String) {
        userAgents[center] = ua
    }

    fun getDefaultUserAgent(center: HeyCenter): String? = userAgents[center]
}
