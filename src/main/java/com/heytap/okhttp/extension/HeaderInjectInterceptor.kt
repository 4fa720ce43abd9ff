/*
 * Adds headers supplied by the center's request header interceptors before the call proceeds, and
 * lets its response header interceptors read the reply's headers. Headers are built from the
 * request URL. An empty value removes a header, TAP-APP-CONF-VER is merged with the values already
 * on the request, and any other key replaces existing values. The last config version seen is kept
 * in a field and handed to ConfVersionHeaders.processResponse, which produces the response
 * returned. Requests, responses and failures are logged, and failures are rethrown.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.ConfVersionHeaders
import com.heytap.nearx.tap.needInjectHeaders
import com.heytap.nearx.taphttp.core.HeyCenter
import request.cache.Logger

internal class HeaderInjectInterceptor(private val center: HeyCenter?) : Interceptor {

    /**
     * Shared by every call through this instance, so a call that injects no config header still
     * passes on the version from an earlier call.
     */
    private var configVersion = ""

    companion object {
        private const val TAG = "SpecialCallServerStub"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The original request is used when injection is not needed or when the center or its
        // interceptor list is null.
        val finalRequest: Request = (if (needInjectHeaders(request)) {
            center?.reqHeaderInterceptors?.run {
                val builder = request.newBuilder()
                forEach { interceptor ->
                    interceptor.buildHeaders(request.url().toString())
                            .forEach { header ->
                                if (header.value.isEmpty()) {
                                    // An empty value deletes the header instead of sending it
                                    // blank.
                                    builder.removeHeader(header.key)
                                } else if (header.key == "TAP-APP-CONF-VER") {
                                    // remember the config version and merge it with the values already on the request
                                    configVersion = header.value
                                    // header() replaces every existing TAP-APP-CONF-VER value with
                                    // the single merged value.
                                    builder.header(header.key, request.headers().values(header.key).toList().let { oldConfVer ->
                                        ConfVersionHeaders.mergeRequestValue(header.value, oldConfVer)
                                    })

                                } else {
                                    builder.header(header.key, header.value)
                                }
                            }
                }
                builder.build()
            }
        } else null) ?: request
        logger?.i(TAG, "request online : url:${finalRequest.url},\n ")
        logger?.i(TAG, "request online:host${finalRequest.url.host()} \n headers ${finalRequest.headers()}")
        try {
            val response = chain.proceed(finalRequest)

            // let the response header interceptors read the headers of this response
            center?.rspHeaderInterceptors?.forEach {
                // Interceptors see the original request URL, not the rebuilt one, and fetch
                // response headers by name through the lambda.
                it.handleResponseHeaders(request.url().toString()) { headerName ->
                    response.header(headerName)
                }
            }

            val finalResponse = ConfVersionHeaders.processResponse(response, configVersion)

            logger?.i(TAG, "response online : code:${finalResponse.code} ,url:${request.url}")
            logger?.i(TAG, "response online: host:${request.url.host()},headers:${finalResponse.headers()}")
            return finalResponse
        } catch (e: Throwable) {
            logger?.w(TAG, "call server failed", e)
            throw e
        }
    }

    /**
     * Resolved once on first use, so a logger set on the center later is not picked up.
     */
    private val logger: Logger? by lazy { center?.logger }
}
