/*
 * Flags a DNS request before passing it down the chain. A host that the white-list manager forces
 * to local DNS gets the force-local-DNS flag. Otherwise the in-white-list flag records whether the
 * host is cached.
 */
package dns.whitelist

import dns.DnsResult
import extra.RequestExtraKeys
import interceptor.DnsCall
import interceptor.DnsInterceptor
import request.cache.Logger
import java.net.UnknownHostException

internal class DomainWhiteInterceptor(
        private val whiteDnsLogic: DnsWhiteListManager,
        private val logger: Logger?
) : DnsInterceptor {

    @Throws(UnknownHostException::class)
    override fun intercept(chain: DnsCall.Chain): DnsResult {
        val request = chain.request()
        val host = request.dnsIndex.host
        val forceLocalDns = whiteDnsLogic.isForceLocalDns(host)
        // On this branch the in-white-list key is never written, so later interceptors see only
        // the force flag.
        if (forceLocalDns) {
            request.putBoolean(RequestExtraKeys.forceLocalDnsKey(), forceLocalDns)
            logger?.w(TAG, "force local dns :$host")
        } else {

            val hostCached = whiteDnsLogic.isHostCached(host)
            // Stored whether true or false, so an uncached host is explicitly marked as not
            // whitelisted.
            request.putBoolean(RequestExtraKeys.inWhiteListKey(), hostCached)
            if (!hostCached) {
                logger?.w(TAG, ":$host" + " not in white list")
            }
        }

        return chain.proceed(request)
    }

    companion object {
        private const val TAG = "DomainWhiteInterceptor"
    }
}
