/*
 * Holds retry, eviction and redirect decisions used around OkHttp calls, all as companion
 * functions. buildRetryRequest turns a 389 or 399 response into a request to resend. For 399 it
 * writes the TAP-RETRY-IP header, which buildRetryRoutes reads to rebuild routes against that IP.
 * Per-request state lives in the RequestAttachInfo tag and in ConnectRetries, and their counters
 * cap these retries. The HeyCenter components RetryCountProvider and RetryCountTask supply
 * per-host limits. The connection pool is evicted on server errors and on failures.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.ConnectRetries
import com.heytap.nearx.tap.RequestTags
import com.heytap.nearx.tap.RetryCountTask
import com.heytap.nearx.tap.RouteException
import com.heytap.nearx.tap.RouteSelector
import com.heytap.nearx.tap.StreamAllocation
import com.heytap.nearx.taphttp.core.HeyCenter
import contract.RetryCountProvider
import dns.RequestAttachInfo
import dns.TriState
import util.ListUtils
import util.StringHelper
import util.UrlUtils
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException
import kotlin.math.max

class RetryPolicy {

    companion object {

        /**
         * Returns null when no resend is wanted: any status other than 389 or 399, or a repeated
         * 389 once its counter is set. Both resend paths call noNewStreams, so the current
         * connection takes no new streams for the retry.
         */
        @JvmStatic
        fun buildRetryRequest(
            center: HeyCenter?,
            connection: StreamAllocation?,
            route: Route?,
            response: Response
        ): Request? {
            val logger = center?.logger
            val request = response.request()
            val retryCountProvider = center?.getComponent(RetryCountProvider::class.java)
            when (response.code()) {
                389 -> {
                    // The host is reported as limited before the once-only check, so even a 389
                    // that is not retried reaches onLimited.
                    retryCountProvider?.onLimited(request.url().host())
                    val tag = request.tag(RequestAttachInfo::class.java)
                    val dnsRetryCounter = tag?.dnsRetry
                    // The once-only limit applies only when the tag carries a dnsRetry counter.
                    // Without one, the same request is returned every time.
                    if (dnsRetryCounter != null) {
                        if (StringHelper.intValue(dnsRetryCounter.retryTime) > 0) {
                            logger?.warn("RetryStub", "${response.code()} retry just only once")
                            return null
                        } else {
                            dnsRetryCounter.retryTime = 1
                        }
                    }
                    connection?.noNewStreams()
                    logger?.debug("RetryStub", "${response.code()} code clear the connection")
                    return request
                }

                399 -> {
                    val builder = request.newBuilder()
                    // The header may list several comma-separated IPs. pickRetryIp picks one valid
                    // entry, or returns null when none is valid.
                    val header = response.header("TAP-RETRY-IP")
                    val retryIP = pickRetryIp(header)
                    if (!retryIP.isNullOrEmpty()) {
                        // Last-Ip records the address of the route that received the 399. It is
                        // set only when a retry IP was found.
                        route?.let {
                            val inetAddress: InetAddress? = it.socketAddress()?.address
                            inetAddress?.hostAddress?.let { hostAddress ->
                                builder.header("Last-Ip", hostAddress)
                            }
                        }
                        builder.header("TAP-RETRY-IP", retryIP)
                    }
                    // MAX-RETRY is set even when no usable retry IP came back.
                    builder.header("MAX-RETRY", "TRUE")
                    connection?.noNewStreams()
                    logger?.debug("RetryStub", "${response.code()} code clear the connection")
                    return builder.build()
                }
            }
            return null
        }

        /**
         * Keeps the route's address and proxy but swaps the socket address for the given IP,
         * keeping the old port. Routes through a non-direct proxy are returned unchanged. For
         * IPv4, getByAddress attaches the original host name to the literal address without a
         * lookup.
         */
        @Throws(UnknownHostException::class)
        private fun resolveRoute(route: Route, ip: String): Route {
            val address: Address = route.address()
            val host = address.url().host()
            val proxy = route.proxy()
            val socketAddress = route.socketAddress()
            if (proxy.type() != Proxy.Type.DIRECT) {
                return route
            }
            val inetAddress = if (UrlUtils.isIpv4(ip)) {
                InetAddress.getByAddress(host, UrlUtils.ipToBytes(ip))
            } else if (UrlUtils.isIpv6(ip)) {
                InetAddress.getByName(ip)
            } else {
                null
            }
            val inetSocketAddress = InetSocketAddress(inetAddress, socketAddress.port)
            return Route(address, proxy, inetSocketAddress)
        }

        /**
         * Null or empty input gives null. Otherwise, entries that fail UrlUtils.isValidIp or are
         * blank after trimming are dropped. One of the remaining entries is chosen at the index
         * given by ListUtils.nextIndex(list.size).
         */
        private fun pickRetryIp(retryIP: String?): String? {
            if (retryIP.isNullOrEmpty()) return null
            return retryIP
                .split(",")
                .filter { UrlUtils.isValidIp(it) && it.trim().isNotEmpty() }
                .let { list ->
                    if (list.isNotEmpty()) {
                        list[ListUtils.nextIndex(list.size)]
                    } else {
                        null
                    }
                }
        }

        /**
         * Acts only when the tag's retryCount equals 399, and then builds a selection whose routes
         * all target the first entry of the TAP-RETRY-IP header. Returns null when the header is
         * missing, its first entry is invalid, or there is no route to rebuild.
         */
        @Throws(InterruptedIOException::class, UnknownHostException::class)
        fun buildRetryRoutes(
            request: Request,
            routeSelection: RouteSelector.Selection?,
            route: Route?
        ): RouteSelector.Selection? {
            val tag = request.tag(RequestAttachInfo::class.java)
            if (tag?.retryCount == 399) {
                val retryIp = request.header("TAP-RETRY-IP")
                val httpRetryCounter = tag?.httpRetry
                if (httpRetryCounter != null) {
                    // The httpRetry counter allows one rerouted attempt: a second call throws
                    // instead of returning routes.
                    if (httpRetryCounter.retryTime > 0) {
                        throw InterruptedIOException("399 cant't retry more than once")
                    }
                    httpRetryCounter.retryTime = 1
                }
                val routes = mutableListOf<Route>()
                retryIp?.split(",".toRegex())
                    ?.firstOrNull()
                    ?.takeIf { UrlUtils.isValidIp(it) }
                    ?.let { ip ->
                        val selectedRoutes = routeSelection?.getAll()
                        // Every route of the current selection is redirected to the IP. The single
                        // route is the fallback when there is no selection.
                        if (selectedRoutes != null) {
                            selectedRoutes.forEach { routes.add(resolveRoute(it, ip)) }
                        } else {
                            route?.let {
                                routes.add(resolveRoute(it, ip))
                            }
                        }
                    }
                if (routes.isNotEmpty()) {
                    return RouteSelector.Selection(routes)
                }
            }
            return null
        }

        @JvmStatic
        fun evictOnServerError(
            response: Response?,
            client: OkHttpClient,
            address: Address?
        ) {
            // Only statuses of 500 and above evict. A 503 clears pooled connections for the
            // address, while a 499 or a null response does nothing.
            if (response?.code?.let { it >= 500 } == true) {
                address?.let {
                    //5xx 及以上错误时从连接池清除连接
                    client.connectionPool().evict(it)
                }
            }
        }

        /**
         * Drops pooled connections for the failed allocation's address after a route or I/O
         * failure. Other exception types leave the pool untouched.
         */
        @JvmStatic
        fun evictOnFailure(
            e: Exception,
            client: OkHttpClient,
            connection: StreamAllocation?
        ) {
            // Evicts only when the connection exposes a non-null address.
            if (e is RouteException || e is IOException) {
                connection?.address?.let {
                    client.connectionPool().evict(it)
                }
            }
        }

        @JvmStatic
        fun isRedirectAllowed(request: Request, client: OkHttpClient): Boolean {
            // An httpResult of TRUE or FALSE overrides the client. NONE, or a missing
            // RequestAttachInfo tag, falls back to client.followRedirects().
            val redirectState = request.tag(RequestAttachInfo::class.java)?.let {
                if (it.httpResult != TriState.NONE) {
                    it.httpResult == TriState.TRUE
                } else {
                    null
                }
            }
            return redirectState ?: client.followRedirects()
        }

        /**
         * Same rule as isRedirectAllowed, but driven by the tag's ipResult instead of httpResult.
         */
        @JvmStatic
        fun isRedirectAllowedStrict(request: Request, client: OkHttpClient): Boolean {
            return request.tag(RequestAttachInfo::class.java)?.let {
                if (it.ipResult != TriState.NONE) {
                    it.ipResult == TriState.TRUE
                } else {
                    null
                }
            } ?: client.followRedirects()
        }

        @JvmStatic
        fun isRetryOnConnectionFailure(request: Request, client: OkHttpClient): Boolean {
            val attachInfo = RequestTags.attachInfo(request)
            val dnsResult = attachInfo?.dnsResult
            // With no attach info, dnsResult is null, which is not NONE, so the method returns
            // false. Only NONE defers to client.retryOnConnectionFailure().
            return if (dnsResult != TriState.NONE) {
                dnsResult == TriState.TRUE
            } else {
                client.retryOnConnectionFailure()
            }
        }


        @JvmStatic
        fun shouldRetryConnect(
            center: HeyCenter?,
            chain: Interceptor.Chain,
            e: IOException
        ): Boolean {
            val errMsg = e.message
            // The match is case-sensitive: "Failed to connect to" counts, while "Connection reset"
            // does not. An UnknownHostException counts whatever its message.
            val isConnectFailure = (errMsg != null && errMsg.contains("connect"))
                    || e is UnknownHostException
            if (isConnectFailure) {
                val logger = center?.logger
                val okRequest = chain.request()
                //当前已重试次数
                val retryNumber = ConnectRetries.count(okRequest)
                val defaultMaxRetry = center?.let {
                    it.getComponent(RetryCountProvider::class.java)?.maxRetryCount(okRequest.url.host())
                }
                val cloudRetry = center?.let {
                    it.getComponent(RetryCountTask::class.java)?.retryCount(okRequest.url.host())
                }

                // The larger limit wins when both sources answer. With neither source, or a null
                // center, the limit is 0 and no retry happens. Example: provider 2, cloud 3 and a
                // count of 1 give a limit of 3, so the count becomes 2 and true is returned. At a
                // count of 3, the method returns false.
                val maxRetryCount = when {
                    defaultMaxRetry != null && cloudRetry != null -> {
                        max(defaultMaxRetry, cloudRetry)
                    }

                    defaultMaxRetry != null -> {
                        defaultMaxRetry
                    }

                    cloudRetry != null -> {
                        cloudRetry
                    }

                    else -> {
                        0
                    }
                }
                if (retryNumber < maxRetryCount) {
                    ConnectRetries.setCount(okRequest, retryNumber + 1)
                    logger?.debug(
                        "RetryStub Custom",
                        "enterRetry start ,number ${retryNumber + 1} of retry times , url is ${okRequest.url}"
                    )
                    // Both the new count and the retrying mark are kept with the request, so the
                    // next call on it sees the increased count.
                    ConnectRetries.markRetrying(okRequest)
                    return true
                }
            }
            return false
        }
    }
}
