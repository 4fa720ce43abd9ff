package dnsunion

import allnet.httpdns.AllnetHttpDnsLogic
import dns.DnsResponse
import extra.RequestExtraKeys
import interceptor.LookupInterceptor
import okhttp3.httpdns.IpInfo
import request.cache.Logger

/**
 * Resolves white-listed hosts through HTTP-DNS and, when allnet DNS is on, other hosts (or
 * white-listed ones HTTP-DNS could not resolve) through it. Hosts forced to local DNS, and hosts
 * neither resolves, go down the chain.
 */
class DnsUnionInterceptor(
    private val logic: DnsUnionLogic,
    private val logger: Logger,
    private val httpDnsEnabled: Boolean,
    private val allnetEnabled: Boolean,
    private val allnetEnvName: String
) : LookupInterceptor {

    override fun intercept(chain: LookupInterceptor.Chain): DnsResponse {
        val request = chain.request()
        val host = request.dnsIndex.host
        // A host forced to local DNS skips both HTTP lookups and goes straight down the chain.
        if (!request.getBoolean(RequestExtraKeys.forceLocalDnsKey(), false)) {
            var ips: List<IpInfo> = emptyList()
            if (httpDnsEnabled && request.getBoolean(RequestExtraKeys.inWhiteListKey(), false)) {
                ips = logic.lookup(host)
            }
            // Allnet is tried whenever HTTP-DNS gave nothing, including for hosts that are not
            // white-listed.
            if (ips.isEmpty() && allnetEnabled) {
                ips = AllnetHttpDnsLogic.lookup(host, request.url, false).orEmpty()
                logger.debug(TAG, "allnet($allnetEnvName) lookup $host: $ips")
            }
            if (ips.isNotEmpty()) {
                // The response keeps the Builder defaults: code 100 and no filter.
                return DnsResponse.Builder().setIps(ips).build()
            }
        }
        return chain.proceed(request)
    }

    companion object {
        private const val TAG = "DnsUnionInterceptor"
    }
}
