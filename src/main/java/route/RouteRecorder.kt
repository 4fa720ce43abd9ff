package route

import app.httpdns.HttpDnsDao
import env.DeviceResource
import env.DnsConfig

/**
 * Route state of the HTTP-DNS service, built when HTTP-DNS or allnet DNS is on.
 */
class RouteRecorder(
    val dnsConfig: DnsConfig,
    val deviceResource: DeviceResource,
    val databaseHelper: HttpDnsDao
)
