package allnet.httpdns

/**
 * Switch and credentials of the external (allnet) DNS; envName names it in logs.
 */
data class AllnetDnsConfig @JvmOverloads constructor(
    val enabled: Boolean = false,
    val region: String = "",
    val appId: String = "",
    val appSecret: String = "",
    val envName: String = ""
) {
    /**
     * Gives Java callers isEnabled(); the property's own getter is getEnabled().
     */
    fun isEnabled(): Boolean = enabled
}
