package com.heytap.httpdns.serverHost

/**
 * One HTTP-DNS server host listed under presetHost; carrier holds the GSLB key it was fetched with.
 */
data class ServerHostInfo(
    var presetHost: String = "",
    var carrier: String = "",
    var host: String = "",
    var expiredAt: Long = 0,
    var scheme: String = "",
    var port: Int = 0,
    var weight: Int = 0
) {
    /**
     * A host with no positive port cannot be used.
     */
    val isValid: Boolean
        get() = host.isNotEmpty() && port > 0

    /**
     * expiredAt is epoch milliseconds, so an unset 0 always counts as expired.
     */
    val isExpired: Boolean
        get() = expiredAt < System.currentTimeMillis()

    fun isMatched(domain: String, key: String): Boolean = presetHost == domain && carrier == key
}
