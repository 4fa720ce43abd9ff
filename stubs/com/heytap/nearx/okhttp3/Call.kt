// Stand-in for the forked OkHttp's call-side types (com.heytap.nearx.okhttp3): Call, Interceptor,
// Dns, Route, Address, Connection and the EventListener with the fork's extra events (newSteam,
// connectSocketEnd, requestEnd, responseEnd).
package com.heytap.nearx.okhttp3

import dns.NetworkType
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException

/**
 * This stub's Call has only these three methods; OkHttp's Call also has enqueue for asynchronous
 * calls, plus isExecuted, isCanceled and clone.
 */
interface Call {
    fun request(): Request
    @Throws(IOException::class)
    fun execute(): Response
    fun cancel()
}

fun interface Interceptor {
    @Throws(IOException::class)
    fun intercept(chain: Chain): Response

    /**
     * The Chain here gives only request and proceed; OkHttp's Chain also exposes the call, the
     * connection and the timeouts.
     */
    interface Chain {
        fun request(): Request
        @Throws(IOException::class)
        fun proceed(request: Request): Response
    }
}

fun interface Dns {
    @Throws(UnknownHostException::class)
    fun lookup(hostname: String): List<InetAddress>

    companion object {
        @JvmField
        val SYSTEM = Dns { okhttp3.Dns.SYSTEM.lookup(it) }
    }
}

class Address internal constructor(internal val real: okhttp3.Address) {
    /** The network the connection to this address was made on. */
    var network: NetworkType = NetworkType.DEFAULT
    fun url() = HttpUrl(real.url)
}

class Route(private val address: Address, private val proxy: Proxy, private val socketAddress: InetSocketAddress) {
    /** Where the IP came from (dns.DnsType code). */
    var dnsType: Int = 0
    fun address() = address
    fun proxy() = proxy
    fun socketAddress() = socketAddress
}

interface Connection {
    fun route(): Route
    fun protocol(): Protocol?
}

open class EventListener {
    open fun callStart(call: Call) {}
    open fun callEnd(call: Call) {}
    open fun callFailed(call: Call, ioe: IOException) {}
    open fun dnsStart(call: Call, domainName: String) {}
    open fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {}
    open fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    open fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    open fun secureConnectStart(call: Call) {}
    open fun secureConnectEnd(call: Call, handshake: Handshake?) {}
    open fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {}
    open fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {}
    open fun connectionAcquired(call: Call, connection: Connection) {}
    open fun connectionReleased(call: Call, connection: Connection) {}
    open fun newSteam(call: Call) {}
    open fun requestHeadersStart(call: Call) {}
    open fun requestHeadersEnd(call: Call, request: Request) {}
    open fun requestBodyStart(call: Call) {}
    open fun requestBodyEnd(call: Call, byteCount: Long) {}
    open fun requestEnd(call: Call, isReuseConn: Boolean) {}
    open fun responseHeadersStart(call: Call) {}
    open fun responseHeadersEnd(call: Call, response: Response) {}
    open fun responseBodyStart(call: Call) {}
    open fun responseBodyEnd(call: Call, byteCount: Long) {}
    open fun responseEnd(call: Call, isReuseConn: Boolean, response: Response?) {}

    fun interface Factory {
        fun create(call: Call): EventListener
    }

    companion object {
        @JvmField
        val NONE = EventListener()
    }
}
