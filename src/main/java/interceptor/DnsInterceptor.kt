/*
 * Lets an interceptor work against the narrower DnsCall.Chain type.
 */
package interceptor

import dns.DnsResult

/**
 * A [LookupInterceptor] written against [DnsCall.Chain].
 */
interface DnsInterceptor : LookupInterceptor {

    fun intercept(chain: DnsCall.Chain): DnsResult

    /**
     * Every LookupInterceptor.Chain extends DnsCall.Chain, so this cast cannot fail.
     */
    override fun intercept(chain: LookupInterceptor.Chain): DnsResult = intercept(chain as DnsCall.Chain)
}
