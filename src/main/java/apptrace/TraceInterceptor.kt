package apptrace

import com.heytap.nearx.net.Request
import com.heytap.nearx.net.Response
import interceptor.RequestInterceptor

/**
 * Trace hook around the DNS server calls; [traceHelper] is the app-trace helper the call traces
 * are handed to (also read by the client-side AppTraceInterceptor). Each call is passed on
 * unchanged.
 */
class TraceInterceptor(val traceHelper: Any?) : RequestInterceptor {
    /**
     * method is ignored. The response comes back exactly as proceed returns it, null included.
     */
    override fun intercept(request: Request, method: String, proceed: () -> Response?): Response? = proceed()
}
