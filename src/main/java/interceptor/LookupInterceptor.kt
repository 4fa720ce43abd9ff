package interceptor

import dns.DnsRequest
import dns.DnsResponse

/**
 * One link of [com.heytap.nearx.taphttp.core.HeyCenter]'s lookup chain.
 */
interface LookupInterceptor {

    /**
     * DnsInterceptor returns a DnsResult here, so a DnsResult is a DnsResponse.
     */
    fun intercept(chain: Chain): DnsResponse

    interface Chain : DnsCall.Chain
}
