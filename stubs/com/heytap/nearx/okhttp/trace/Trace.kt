// Stand-in for the app-trace add-on (com.heytap.nearx.okhttp.trace): the client interceptor that
// carries the center's TraceInterceptor, and the trace config service keys.
package com.heytap.nearx.okhttp.trace

import apptrace.TraceInterceptor
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Response
import request.cache.Logger

class AppTraceInterceptor(private val logger: Logger, val traceInterceptor: TraceInterceptor) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}

/** The trace config service. */
interface TraceConfigService
