package env

/**
 * The app's HTTP-DNS settings. [serverUrl] is the base URL of the HTTP-DNS server (no host is
 * built in).
 */
class HttpDnsConfig @JvmOverloads constructor(
    val enabled: Boolean = false,
    val serverUrl: String = "",
    private val appId: String = "",
    private val region: String = "",
    val domainWhiteList: List<String>? = null,
    private val netUnit: String? = null,
    val localDnsOnly: Boolean = false,
    val routeRegion: String = "",
    val routeIsp: String = "",
    val routeVersion: String = ""
) {
    /**
     * This reports only the flag. A config with an empty serverUrl still reports enabled.
     */
    fun isEnabled(): Boolean = enabled

    fun appId(): String = appId

    fun region(): String = region

    fun netUnit(): String? = netUnit

    override fun toString(): String =
        "HttpDnsConfig(enabled=$enabled, serverUrl=$serverUrl, appId=$appId, region=$region, whiteList=$domainWhiteList)"
}

typealias DnsConfig = HttpDnsConfig
