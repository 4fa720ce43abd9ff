package env

/**
 * API environment and region of the HTTP-DNS service, and the base URL of its server.
 */
class AppEnvironment(
    val apiEnv: ApiEnv,
    private val region: String,
    val serverUrl: String = ""
) {
    var appId: String = ""

    /** An environment without a region cannot serve lookups. */
    val isEnabled: Boolean
        get() = region.isNotEmpty()

    fun region(): String = region

    fun isRelease(): Boolean = apiEnv == ApiEnv.RELEASE

    /**
     * Both DEV and TEST count as debug.
     */
    fun isDebug(): Boolean = !isRelease()

    /**
     * Example: ApiEnv.TEST gives "test".
     */
    fun envName(): String = apiEnv.name.lowercase()

    override fun toString(): String = "AppEnvironment(apiEnv=$apiEnv, region=$region, serverUrl=$serverUrl)"
}
