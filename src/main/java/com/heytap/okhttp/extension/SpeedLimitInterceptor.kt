/*
 * When the client enables speed limiting, wraps the request and response bodies in speed-aware
 * bodies. Otherwise the call passes straight through. Both wrappers get the limiter and monitor
 * from the client's speed dispatcher.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.RequestSpeedBody
import com.heytap.nearx.tap.ResponseSpeedBody
import java.io.IOException

class SpeedLimitInterceptor(private val client: OkHttpClient) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return if (!client.enableSpeedLimit()) {
            chain.proceed(chain.request())
        } else {
            val request = chain.request()
            // Requests without a body, such as a typical GET, proceed unchanged.
            val networkRequest = request.body()?.let {
                request.newBuilder().method(request.method(), RequestSpeedBody(it,
                        client.speedDispatcher.speedLimiter(),
                        client.speedDispatcher.speedMonitor())).build()
            } ?: request

            // The response body is wrapped only after proceed returns, and a response with no body
            // is returned as is.
            chain.proceed(networkRequest).let { response ->
                response.body?.let {
                    response.newBuilder().body(ResponseSpeedBody(it,
                            client.speedDispatcher.speedLimiter(),
                            client.speedDispatcher.speedMonitor())).build()
                } ?: response
            }
        }
    }
}
