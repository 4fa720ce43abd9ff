package interceptor

import dns.DnsRequest
import dns.DnsResponse

/**
 * The request and the rest of the chain, as seen by a lookup interceptor.
 */
interface DnsCall {
    interface Chain {
        fun request(): DnsRequest

        /**
         * An interceptor may pass on a request other than the one request() returns.
         */
        fun proceed(request: DnsRequest): DnsResponse
    }
}
