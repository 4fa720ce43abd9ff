package api

/**
 * Connection results and errors reported back to the HTTP-DNS service.
 */
interface HttpDnsEvents {
    fun evictHost(host: String)

    /**
     * port may be null; connIp is the IP the connection was made to.
     */
    fun onConnectResult(host: String, port: Int?, connIp: String, success: Boolean, errorMsg: String)

    fun getRouteFlag(host: String): Int

    fun onReportError(url: String, ip: String, type: Int, expired: Boolean, fresh: Boolean, error: String)
}
