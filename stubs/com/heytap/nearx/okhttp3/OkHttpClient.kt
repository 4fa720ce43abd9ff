// Stand-in for the forked OkHttp's client (com.heytap.nearx.okhttp3.OkHttpClient), where the
// extension is plugged in: heyConfig(...) creates the center, build() wraps the Dns and the event
// factory and adds the extension's interceptors, and a retry/follow-up step calls RetryPolicy.
// The bytes go over a real OkHttp 4.12.0 client whose Dns, events and interceptors are adapted.
package com.heytap.nearx.okhttp3

import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.okhttp.extension.FailureReportInterceptor
import com.heytap.okhttp.extension.HeaderInjectInterceptor
import com.heytap.okhttp.extension.HeyDnsStub
import com.heytap.okhttp.extension.HeyEventListenerFactory
import com.heytap.okhttp.extension.HeyInitializer
import com.heytap.okhttp.extension.HostConnectionEvictor
import com.heytap.okhttp.extension.HttpStatEventListener
import com.heytap.okhttp.extension.QuicErrorReporter
import com.heytap.okhttp.extension.RetryPolicy
import com.heytap.okhttp.extension.SpeedLimitInterceptor
import com.heytap.nearx.tap.StreamAllocation
import dns.NetworkType
import dns.Timing
import iinterface.IDnsReporter
import okhttp3.internal.connection.RealConnection
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Proxy
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * The constructor is internal, so unlike OkHttp there is no OkHttpClient() with defaults and no
 * newBuilder; every client comes from Builder.build.
 */
class OkHttpClient internal constructor(builder: Builder) {
    val heyCenter: HeyCenter? = builder.heyCenter
    val speedDispatcher = SpeedDispatcher(builder.speedLimit)
    private val followRedirects = builder.followRedirects
    private val retryOnConnectionFailure = builder.retryOnConnectionFailure
    private val connectionPool = builder.connectionPool
    private val dns = if (heyCenter != null) HeyDnsStub.wrap(builder.dns, heyCenter) else builder.dns
    private val eventListenerFactory =
        if (heyCenter != null) HeyEventListenerFactory.wrap(builder.eventListenerFactory, heyCenter) else builder.eventListenerFactory
    // The registry holds its listeners weakly, so the client keeps its evictor.
    private val evictor = heyCenter?.let { HostConnectionEvictor(this) }
    private val calls = Collections.synchronizedMap(WeakHashMap<okhttp3.Call, RealCall>())
    private val real: okhttp3.OkHttpClient

    init {
        val interceptors = builder.interceptors.toMutableList()
        if (heyCenter != null) {
            interceptors += listOf(HeaderInjectInterceptor(heyCenter), FailureReportInterceptor(heyCenter), SpeedLimitInterceptor(this))
        }
        real = okhttp3.OkHttpClient.Builder()
            .connectTimeout(builder.connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(builder.readTimeoutMs, TimeUnit.MILLISECONDS)
            .followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(retryOnConnectionFailure)
            .connectionPool(connectionPool.real)
            .dns(object : okhttp3.Dns { override fun lookup(hostname: String) = this@OkHttpClient.lookup(hostname) })
            .eventListenerFactory { EventAdapter(callFor(it), eventListenerFactory.create(callFor(it))) }
            .addInterceptor(RetryStep())
            .apply {
                interceptors.forEach { i -> addInterceptor(okhttp3.Interceptor { i.intercept(ChainAdapter(it, Request(it.request()))).real }) }
            }
            .build()
    }

    fun newCall(request: Request): Call = callFor(real.newCall(request.real))
    fun connectionPool() = connectionPool
    fun followRedirects() = followRedirects
    fun retryOnConnectionFailure() = retryOnConnectionFailure
    fun enableSpeedLimit() = speedDispatcher.speedLimiter().bytesPerSecond > 0

    private fun callFor(call: okhttp3.Call): RealCall = synchronized(calls) { calls.getOrPut(call) { RealCall(call) } }

    /** The call and request of the attempt running on this thread, read by the Dns adapter. */
    private class Attempt(val call: RealCall, val request: Request, val forced: List<InetAddress>?)

    private val attempt = ThreadLocal<Attempt?>()

    private fun lookup(host: String): List<InetAddress> {
        val current = attempt.get()
        // A 399 retry goes to the IP the server named.
        current?.forced?.takeIf { it.isNotEmpty() }?.let { return it }
        if (dns !is HeyDnsStub) return dns.lookup(host)
        return synchronized(dns) {
            dns.configure(current?.request?.url?.port() ?: 80, current?.request)
            dns.lookup(host).also { current?.call?.dnsType = dns.dnsType }
        }
    }

    /** The fork's retry and follow-up step: each attempt passes the interceptors below it again. */
    private inner class RetryStep : okhttp3.Interceptor {
        override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
            val call = callFor(chain.call())
            var request = Request(chain.request())
            var forced: List<InetAddress>? = null
            var followUps = 0
            try {
                while (true) {
                    val previous = attempt.get()
                    attempt.set(Attempt(call, request, forced))
                    val response = try {
                        Response(chain.proceed(request.real))
                    } catch (e: IOException) {
                        RetryPolicy.evictOnFailure(e, this@OkHttpClient, call.allocation())
                        if (RetryPolicy.isRetryOnConnectionFailure(request, this@OkHttpClient) &&
                            RetryPolicy.shouldRetryConnect(heyCenter, ChainAdapter(chain, request), e)) continue
                        throw e
                    } finally {
                        attempt.set(previous)
                    }
                    RetryPolicy.evictOnServerError(response, this@OkHttpClient, call.route?.address())
                    val retry = RetryPolicy.buildRetryRequest(heyCenter, call.allocation(), call.route, response)
                    // This stub follows only 3xx redirects and the RetryPolicy retry; OkHttp's
                    // follow-up step also answers 401 and 407 through its authenticators and
                    // repeats some 408 responses.
                    val next = retry ?: redirect(request, response) ?: return response.real
                    if (++followUps > 20) throw ProtocolException("Too many follow-up requests: $followUps")
                    forced = retry?.let { RetryPolicy.buildRetryRoutes(it, null, call.route) }?.getAll()?.mapNotNull { it.socketAddress().address }
                    response.close()
                    request = next
                }
            } catch (e: IOException) {
                QuicErrorReporter.reportCallError(this@OkHttpClient, call, e)
                throw e
            }
        }
    }

    private fun redirect(request: Request, response: Response): Request? {
        if (response.code !in listOf(300, 301, 302, 303, 307, 308) || !RetryPolicy.isRedirectAllowed(request, this)) return null
        val url = response.header("Location")?.let { request.real.url.resolve(it) } ?: return null
        val builder = request.real.newBuilder().url(url)
        // Unlike OkHttp, a 300 keeps its method here, and a PROPFIND becomes GET on 301 to 303;
        // OkHttp turns every method that may carry a body, except PROPFIND, into GET on any code
        // from 300 to 303.
        if (response.code in 301..303 && request.method() != "GET" && request.method() != "HEAD") builder.method("GET", null)
        // The Authorization header is dropped only when the host changes; OkHttp also drops it
        // when the scheme or port differs.
        if (url.host != request.real.url.host) builder.removeHeader("Authorization")
        return Request(builder.build())
    }

    private class ChainAdapter(private val chain: okhttp3.Interceptor.Chain, private val request: Request) : Interceptor.Chain {
        override fun request() = request
        override fun proceed(request: Request) = Response(chain.proceed(request.real))
    }

    /** The stand-in call; it also keeps the per-call values read through CallExtras. */
    internal inner class RealCall(private val real: okhttp3.Call) : Call {
        var callStat: CallStat? = null
        val timing = Timing()
        var targetIp: String? = null
        var rtt: Long? = null
        var dnsType: Int? = null
        var network: NetworkType? = null
        var connection: Connection? = null
        var route: Route? = null
        private var realConnection: okhttp3.Connection? = null

        override fun request() = Request(real.request())
        override fun execute() = Response(real.execute())
        override fun cancel() = real.cancel()
        fun allocation() = route?.let { StreamAllocation(it.address(), realConnection) }

        fun adopt(conn: okhttp3.Connection): Connection {
            if (conn === realConnection) return connection!!
            val r = conn.route()
            val address = Address(r.address).apply { network = request().networkType() }
            // A pooled connection keeps the DNS type of the lookup it was made from.
            val route = Route(address, r.proxy, r.socketAddress).apply { dnsType = connectionPool.track(conn, this@RealCall.dnsType ?: 0) }
            return ConnectionAdapter(route, conn.protocol()).also {
                realConnection = conn; connection = it; this.route = route
            }
        }
    }

    private class ConnectionAdapter(private val route: Route, private val protocol: Protocol?) : Connection {
        override fun route() = route
        override fun protocol() = protocol
    }

    /** Hands real OkHttp's events to the stand-in listener, adding the fork's own events. */
    private inner class EventAdapter(private val call: RealCall, private val l: EventListener) : okhttp3.EventListener() {
        private var socketAddress: InetSocketAddress? = null
        private var proxy: Proxy = Proxy.NO_PROXY
        private var fresh = false
        private var reused = false
        private var response: Response? = null

        override fun callStart(call: okhttp3.Call) = l.callStart(this.call)
        override fun dnsStart(call: okhttp3.Call, domainName: String) = l.dnsStart(this.call, domainName)
        override fun dnsEnd(call: okhttp3.Call, domainName: String, inetAddressList: List<InetAddress>) =
            l.dnsEnd(this.call, domainName, inetAddressList)
        override fun connectStart(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            socketAddress = inetSocketAddress; this.proxy = proxy; fresh = true
            this.call.targetIp = inetSocketAddress.address?.hostAddress
            l.connectStart(this.call, inetSocketAddress, proxy)
        }
        private fun socketEnd() {
            socketAddress?.let { l.connectSocketEnd(call, it, proxy) }
            socketAddress = null
        }
        override fun secureConnectStart(call: okhttp3.Call) { socketEnd(); l.secureConnectStart(this.call) }
        override fun secureConnectEnd(call: okhttp3.Call, handshake: Handshake?) {
            if (l is HttpStatEventListener) l.recordSecureConnectEnd(this.call, handshake, null) else l.secureConnectEnd(this.call, handshake)
        }
        override fun connectEnd(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
            socketEnd(); l.connectEnd(this.call, inetSocketAddress, proxy, protocol)
            reportConnect(call, inetSocketAddress, null)
        }
        override fun connectFailed(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
            l.connectFailed(this.call, inetSocketAddress, proxy, protocol, ioe)
            reportConnect(call, inetSocketAddress, ioe)
        }
        // HTTP-DNS hears how each connect went; the resolved IPs carry no port, so none is given.
        private fun reportConnect(call: okhttp3.Call, address: InetSocketAddress, ioe: IOException?) {
            heyCenter?.getComponent(IDnsReporter::class.java)
                ?.onConnectResult(call.request().url.host, null, address.address?.hostAddress.orEmpty(), ioe == null, ioe?.toString().orEmpty())
        }
        override fun connectionAcquired(call: okhttp3.Call, connection: okhttp3.Connection) {
            reused = !fresh; fresh = false
            l.connectionAcquired(this.call, this.call.adopt(connection))
            l.newSteam(this.call)
        }
        override fun connectionReleased(call: okhttp3.Call, connection: okhttp3.Connection) =
            l.connectionReleased(this.call, this.call.adopt(connection))
        override fun requestHeadersStart(call: okhttp3.Call) = l.requestHeadersStart(this.call)
        override fun requestHeadersEnd(call: okhttp3.Call, request: okhttp3.Request) = l.requestHeadersEnd(this.call, Request(request))
        override fun requestBodyStart(call: okhttp3.Call) = l.requestBodyStart(this.call)
        override fun requestBodyEnd(call: okhttp3.Call, byteCount: Long) = l.requestBodyEnd(this.call, byteCount)
        override fun responseHeadersStart(call: okhttp3.Call) { l.requestEnd(this.call, reused); l.responseHeadersStart(this.call) }
        override fun responseHeadersEnd(call: okhttp3.Call, response: okhttp3.Response) {
            l.responseHeadersEnd(this.call, Response(response).also { this.response = it })
        }
        override fun responseBodyStart(call: okhttp3.Call) = l.responseBodyStart(this.call)
        override fun responseBodyEnd(call: okhttp3.Call, byteCount: Long) {
            l.responseBodyEnd(this.call, byteCount); l.responseEnd(this.call, reused, response)
        }
        override fun responseFailed(call: okhttp3.Call, ioe: IOException) = l.responseEnd(this.call, reused, null)
        override fun callEnd(call: okhttp3.Call) = l.callEnd(this.call)
        override fun callFailed(call: okhttp3.Call, ioe: IOException) = l.callFailed(this.call, ioe)
    }

    /**
     * This Builder has far fewer settings than OkHttp's: no write or call timeout, no proxy, no
     * SSL settings and no followSslRedirects, so no setting stops a redirect from http to https or
     * back.
     */
    class Builder {
        internal var heyCenter: HeyCenter? = null
        internal var dns: Dns = Dns.SYSTEM
        internal var eventListenerFactory = EventListener.Factory { EventListener.NONE }
        internal val interceptors = mutableListOf<Interceptor>()
        internal var followRedirects = true
        internal var retryOnConnectionFailure = true
        internal var connectionPool = ConnectionPool()
        internal var speedLimit = 0L
        internal var connectTimeoutMs = 10_000L
        internal var readTimeoutMs = 10_000L

        /** The fork's plug-in point: creates the center for this client from the app's config. */
        fun heyConfig(config: HeyConfig) = apply { heyCenter = HeyInitializer.createHeyCenter(this, config) }
        fun dns(dns: Dns) = apply { this.dns = dns }
        fun eventListenerFactory(factory: EventListener.Factory) = apply { eventListenerFactory = factory }
        fun interceptors(): MutableList<Interceptor> = interceptors
        fun addInterceptor(interceptor: Interceptor) = apply { interceptors += interceptor }
        fun followRedirects(follow: Boolean) = apply { followRedirects = follow }
        fun retryOnConnectionFailure(retry: Boolean) = apply { retryOnConnectionFailure = retry }
        fun connectionPool(pool: ConnectionPool) = apply { connectionPool = pool }
        /** Limits request and response bodies to this many bytes per second; 0 turns it off. */
        fun speedLimit(bytesPerSecond: Long) = apply { speedLimit = bytesPerSecond }
        fun connectTimeout(timeout: Long, unit: TimeUnit) = apply { connectTimeoutMs = unit.toMillis(timeout) }
        fun readTimeout(timeout: Long, unit: TimeUnit) = apply { readTimeoutMs = unit.toMillis(timeout) }
        fun build() = OkHttpClient(this)
    }
}

/** OkHttp's pool plus the fork's evictions by address and by host. */
class ConnectionPool {
    internal val real = okhttp3.ConnectionPool()
    // connection -> DNS type of its IP
    private val connections = WeakHashMap<okhttp3.Connection, Int>()

    internal fun track(connection: okhttp3.Connection, dnsType: Int) = synchronized(connections) { connections.getOrPut(connection) { dnsType } }

    fun evict(address: Address) = evictWhere { it.route().address == address.real }
    fun evictByHost(host: String) = evictWhere { it.route().address.url.host == host }
    fun evictAll() = real.evictAll()

    private fun evictWhere(match: (okhttp3.Connection) -> Boolean) {
        // An evicted connection takes no new exchanges, so the pool drops it once it is idle.
        synchronized(connections) { connections.keys.filter(match) }.forEach { (it as? RealConnection)?.noNewExchanges = true }
    }
}

class SpeedDispatcher(bytesPerSecond: Long) {
    private val limiter = SpeedLimiter(bytesPerSecond)
    private val monitor = SpeedMonitor()
    fun speedLimiter() = limiter
    fun speedMonitor() = monitor
}

/** Paces bytes so that, over all bodies of a client, no more than bytesPerSecond pass. */
class SpeedLimiter(val bytesPerSecond: Long) {
    private var nextFreeNs = 0L

    fun acquire(bytes: Long) {
        if (bytesPerSecond <= 0) return
        val waitNs = synchronized(this) {
            val now = System.nanoTime()
            val start = maxOf(nextFreeNs, now)
            nextFreeNs = start + bytes * 1_000_000_000L / bytesPerSecond
            nextFreeNs - now
        }
        if (waitNs > 0) TimeUnit.NANOSECONDS.sleep(waitNs)
    }
}

/** Counts the bytes that passed through speed-limited bodies. */
class SpeedMonitor {
    private val total = AtomicLong()
    fun record(bytes: Long) { total.addAndGet(bytes) }
    fun bytes() = total.get()
}
