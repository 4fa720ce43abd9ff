package extra

/**
 * Keys of the flags set on a dns.DnsRequest by the lookup interceptors.
 */
object RequestExtraKeys {
    /**
     * These are map keys on the request, so writers and readers must both use these functions.
     */
    fun forceLocalDnsKey(): String = "force_local_dns"

    fun inWhiteListKey(): String = "in_white_list"
}
