/*
 * Sends one DNS-server request through a chain of fallbacks until the request's own checker
 * accepts a result. fetchWithFallback takes its targets from HostSelector in a fixed order: first
 * the server host list, then the single host from pickHost, then each retry IP paired with that
 * host's parsed scheme and name. Every attempt goes through requestFromServer, which builds the
 * URL and headers and refreshes the device's multi-address value from the response. It turns both
 * a success and a caught exception into a ServerHostResult. executeRequest sends the request
 * through the optional interceptor or straight to the RequestHandler service.
 */
package app.dns

import com.heytap.nearx.net.Request
import com.heytap.nearx.net.Response
import com.heytap.nearx.taphttp.core.HeyCenter
import request.cache.Logger
import config.AppEnvironment
import config.DeviceResource
import interceptor.RequestInterceptor
import services.HostParser
import services.PackageInfoProvider
import services.RequestHandler
import url.HttpUrlBuilder
import util.ItemPicker
import java.io.IOException

class ServerHostClient(
    private val env: AppEnvironment,
    private val logger: Logger?,
    private val cache: RequestInterceptor?,
    private val hostContainer: HostSelector,
    private val deviceResource: DeviceResource
) {

    companion object {
        private const val TAG = "DnsServerHost.Client"
    }

    /**
     * Each stage maps the raw result with resultMapper and returns at once only when resultChecker
     * gives true. With no checker, no stage returns early, and the method ends with whatever the
     * last mapping produced, or null. Example: two listed hosts that both resolve and are
     * rejected, a rejected domain, and retry list [null, ip] give four requests, because the null
     * entry is skipped.
     */
    fun <RESULT> fetchWithFallback(request: DnsRequest<RESULT>): RESULT? {
        val hostQueue = hostContainer.serverHostList().toMutableList()
        var requestResult: RESULT? = null
        if (hostQueue.isNotEmpty()) {
            while (hostQueue.size > 0) {
                // Picks one remaining entry and removes it, so each entry of the copied list gets
                // one attempt.
                val serverHostInfo = ItemPicker.pick(hostQueue)!!
                hostQueue.remove(serverHostInfo)
                val hostInfo = hostContainer.resolveHostAddress(serverHostInfo)
                hostInfo?.let {
                    val serverHostResult =
                        requestFromServer(it.first, it.second, request)
                    // 从Request中获取相应和结果，对结果进行转化
                    requestResult = request.resultMapper()?.invoke(serverHostResult)
                    // 如果Request中存在Check的逻辑，那么将执行判断，
                    // 若依旧失败会循环调用，直到遍历IP结束
                    if (request.resultChecker()?.invoke(requestResult) == true) {
                        return requestResult
                    }
                }
            }
        }

        // Reached when the host list was empty or none of its hosts was accepted; the domain is
        // sent with no Host header override.
        val monitorHost =
            hostContainer.pickHost()
        if (monitorHost.isNotEmpty()) {
            logger?.debug(
                TAG,
                "get $monitorHost ip info is null and retry use domain "
            )

            val serverHostResult =
                requestFromServer(
                    monitorHost, null, request
                )
            // 从Request中获取相应和结果，对结果进行转化
            requestResult = request.resultMapper()?.invoke(serverHostResult)
            // 如果Request中存在Check的逻辑，那么将执行判断，
            // 若依旧失败会循环调用，直到遍历IP结束
            if (request.resultChecker()?.invoke(requestResult) == true) {
                return requestResult
            }
        } else {
            // An empty domain clears any result mapped in the first stage, so a rejected host-list
            // result is not what the method falls back to.
            requestResult = null
        }

        // retry
        val retryIpList =
            hostContainer.retryIpList()
        if (!retryIpList.isNullOrEmpty()) {
            for (ip in retryIpList) {
                if (ip.isNullOrEmpty()) continue
                // The domain is parsed again for every IP, and a null parse skips that IP. The IP
                // replaces the domain in the URL, while the parsed host name goes into the Host
                // header.
                val monitorHostParsed = HeyCenter.getService(HostParser::class.java)?.parse(
                    monitorHost
                )
                monitorHostParsed?.let {
                    val serverHostResult =
                        requestFromServer("${it.schemePrefix()}${ip}", it.host(), request)
                    // 从Request中获取相应和结果，对结果进行转化
                    requestResult = request.resultMapper()?.invoke(serverHostResult)
                    // 如果Request中存在Check的逻辑，那么将执行判断，
                    // 若依旧失败会循环调用，直到遍历IP结束
                    if (request.resultChecker()?.invoke(requestResult) == true) {
                        return requestResult
                    }
                }
            }
        }
        return requestResult
    }

    private fun <RESULT> requestFromServer(
        host: String,
        hostHeader: String?,
        request: DnsRequest<RESULT>
    ): ServerHostResult {
        // 组装主体ServerHost
        val url = "${host}${request.path()}"
        val httpUrlBuilder =
            HttpUrlBuilder.fromUrl(url)
        for ((key, value) in request.queryParams()) {
            httpUrlBuilder.addQueryParameter(key, value)
        }
        val realUrl = httpUrlBuilder.build()

        // 组装Request
        val requestBuilder = Request.Builder().url(realUrl)
        // 取出HostName
        hostHeader?.let {
            // 组装真正的Host到Header
            requestBuilder.addHeader("Host", it)
        }
        // Asks the server to close the connection after this response, so no connection is kept
        // for the next attempt.
        requestBuilder.addHeader(
            "Connection", "Close"
        )

        DnsServerApi.Header.let {
            requestBuilder.addHeader(it.name(), it.value())
        }

        // The !! throws when no PackageInfoProvider is registered. This happens before the try
        // below, so the exception leaves fetchWithFallback instead of becoming a failed result.
        HeyCenter.getService(PackageInfoProvider::class.java)!!.let {
            requestBuilder.addHeader(
                "Package-Name", it.packageName()
            )
        }

        // 传入多地址
        if (request.useHostAddress()) {
            // With useHostAddress, the multi-address value is looked up for this host prefix;
            // otherwise the device-wide value is sent.
            requestBuilder.addHeader(
                "",
                deviceResource.multiAddressFor(host)
            )
        } else {
            requestBuilder.addHeader(
                "", deviceResource.multiAddress()
            )
        }

        // Request-specific headers are added last, after all the fixed ones.
        for ((key, value) in request.headers()) {
            requestBuilder.addHeader(key, value)
        }

        // The same value of 2000 is passed for all three timeouts.
        requestBuilder.timeouts(
            2000,
            2000,
            2000
        )
        logger?.debug(
            TAG,
            "request dns server: ${httpUrlBuilder.build()} ,header:${requestBuilder.headers()}, hostInHeader:$hostHeader, fast:true"
        )
        // 请求返回
        return try {
            val response = executeRequest(requestBuilder.build())
            // The value read from the response, which is null when the response is null, goes to
            // updateMultiAddress, so the stored value follows the latest server reply.
            val multiIps = response?.headers()?.get("")
            deviceResource.updateMultiAddress(multiIps)
            ServerHostResult.create(
                TAG,
                realUrl,
                response,
                request.keepResponse(),
                env,
                logger
            )
        } catch (e: Exception) {
            logger?.debug(
                TAG,
                "dns server failed $e"
            )
            // Any exception from sending or from ServerHostResult.create becomes a result with a
            // null response, false and the exception text, so the fallback stages continue.
            ServerHostResult(null, false, null, e.toString())
        }
    }

    /**
     * The cast throws if no RequestHandler is registered. With an interceptor, the request goes
     * through intercept with the handler call as its block. A null from intercept, or having no
     * interceptor, leads to a direct handler.doRequest call.
     */
    @Throws(IOException::class)
    fun executeRequest(request: Request): Response? {
        val handler =
            HeyCenter.getService(RequestHandler::class.java)
                    as RequestHandler
        return cache?.intercept(request, "GET") {
            handler.doRequest(request)
        } ?: handler.doRequest(request)
    }

}
