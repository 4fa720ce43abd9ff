// Stand-in for the forked OkHttp's request, response and URL classes (com.heytap.nearx.okhttp3).
// Each wraps the real OkHttp 4.12.0 object that goes on the wire; headers, bodies, handshakes and
// protocols are OkHttp's own.
package com.heytap.nearx.okhttp3

import dns.NetworkType
import dns.RequestAttachInfo
import java.io.Closeable

typealias Headers = okhttp3.Headers
typealias RequestBody = okhttp3.RequestBody
typealias ResponseBody = okhttp3.ResponseBody
typealias Handshake = okhttp3.Handshake
typealias Protocol = okhttp3.Protocol

/**
 * This stub's URL gives only host, port and encoded path, while OkHttp 3's HttpUrl also gives
 * scheme, query and the other URL parts.
 */
class HttpUrl internal constructor(internal val real: okhttp3.HttpUrl) {
    fun host(): String = real.host
    fun port(): Int = real.port
    fun encodedPath(): String = real.encodedPath
    override fun toString() = real.toString()
}

class Request internal constructor(internal val real: okhttp3.Request) {
    val url = HttpUrl(real.url)
    fun url() = url
    fun <T> tag(type: Class<out T>): T? = real.tag(type)
    fun newBuilder() = Builder(real.newBuilder())
    fun headers(): Headers = real.headers
    fun header(name: String): String? = real.header(name)
    fun body(): RequestBody? = real.body
    fun method(): String = real.method
    /** The network the request is bound to, from its RequestAttachInfo tag. */
    fun networkType(): NetworkType = tag(RequestAttachInfo::class.java)?.networkType ?: NetworkType.DEFAULT
    override fun toString() = real.toString()

    class Builder internal constructor(private val real: okhttp3.Request.Builder) {
        constructor() : this(okhttp3.Request.Builder())
        fun url(url: String) = apply { real.url(url) }
        fun header(name: String, value: String) = apply { real.header(name, value) }
        fun addHeader(name: String, value: String) = apply { real.addHeader(name, value) }
        fun removeHeader(name: String) = apply { real.removeHeader(name) }
        fun method(method: String, body: RequestBody?) = apply { real.method(method, body) }
        fun <T> tag(type: Class<in T>, tag: T?) = apply { real.tag(type, tag) }
        fun build() = Request(real.build())
    }
}

class Response internal constructor(internal val real: okhttp3.Response) : Closeable {
    val code: Int get() = real.code
    val body: ResponseBody? get() = real.body
    fun code() = code
    fun header(name: String): String? = real.header(name)
    fun headers(): Headers = real.headers
    fun request() = Request(real.request)
    fun newBuilder() = Builder(real.newBuilder())
    override fun close() = real.close()
    override fun toString() = real.toString()

    /**
     * This stub builder can only replace the body of a copied response, while OkHttp 3's
     * Response.Builder can also set code, message, headers and request.
     */
    class Builder internal constructor(private val real: okhttp3.Response.Builder) {
        fun body(body: ResponseBody) = apply { real.body(body) }
        fun build() = Response(real.build())
    }
}
