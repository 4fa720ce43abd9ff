// Stand-in for the fork's runtime services (com.heytap.nearx.tap): RequestHandlerImpl sends the
// plain net.Request over real OkHttp; HttpServiceImpl parses URLs and tells literal IPs.
package com.heytap.nearx.tap

import api.ParsedUrl
import com.heytap.nearx.net.Request
import com.heytap.nearx.net.Response
import iinterface.IHttpService
import iinterface.IRequestHandler
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/** Sends with [client], or with a plain client of its own when that is null. */
class RequestHandlerImpl(private val client: OkHttpClient?) : IRequestHandler {
    private val base by lazy { client ?: OkHttpClient() }

    override fun doRequest(request: Request): Response {
        val client = base.newBuilder()
            .connectTimeout(request.connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(request.readTimeout.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(request.writeTimeout.toLong(), TimeUnit.MILLISECONDS)
            .build()
        val builder = okhttp3.Request.Builder().url(request.url)
        // A header without a name cannot go on the wire.
        request.headers.filter { it.first.isNotEmpty() }.forEach { builder.addHeader(it.first, it.second) }
        client.newCall(builder.build()).execute().use { response ->
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            response.headers.forEach { headers[it.first] = it.second }
            return Response(response.code, response.message, headers, response.body?.string())
        }
    }
}

class HttpServiceImpl : IHttpService {
    override fun parse(url: String): ParsedUrl? = url.toHttpUrlOrNull()?.let { ParsedUrl(it.scheme, it.host, it.port) }

    override fun verifyAsIpAddress(host: String) = IP_ADDRESS.matches(host)

    private companion object {
        val IP_ADDRESS = Regex("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)")
    }
}
