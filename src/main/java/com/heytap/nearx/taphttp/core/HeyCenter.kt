package com.heytap.nearx.taphttp.core

import android.content.Context
import api.RequestHeaderHandler
import api.ResponseHeaderInterceptor
import dns.DnsRequest
import dns.DnsResponse
import event.CallInfo
import event.EventCallback
import interceptor.LookupInterceptor
import okhttp3.httpdns.IpInfo
import request.cache.Logger
import request.cache.RequestEvent
import resolver.DnsIndex
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The hub of one configured client: per-center components, the DNS lookup chain, the request and
 * response header hooks and the event dispatcher. Services and the IO pool are process-wide.
 */
class HeyCenter(val context: Context, val logger: Logger) {

    /**
     * Components are keyed by class. Registering a class again replaces the earlier instance.
     */
    private val components = ConcurrentHashMap<Class<*>, Any>()
    private val lookupInterceptors = CopyOnWriteArrayList<LookupInterceptor>()
    private val eventCallbacks = CopyOnWriteArrayList<EventCallback>()

    /**
     * Exposed as mutable lists. CopyOnWriteArrayList lets readers iterate while handlers are being
     * added.
     */
    val reqHeaderInterceptors: MutableList<RequestHeaderHandler> = CopyOnWriteArrayList()
    val rspHeaderInterceptors: MutableList<ResponseHeaderInterceptor> = CopyOnWriteArrayList()

    /**
     * Fans every event out to all registered callbacks; callbacks registered later still get
     * events from listeners created before.
     */
    private val eventDispatcher = object : EventCallback {
        override fun onEvent(event: RequestEvent, call: CallInfo, vararg obj: Any) {
            for (callback in eventCallbacks) {
                callback.onEvent(event, call, *obj)
            }
        }
    }

    /**
     * cls.cast checks the stored type. Returns null when nothing is registered for cls.
     */
    fun <T : Any> getComponent(cls: Class<T>): T? = components[cls]?.let { cls.cast(it) }

    fun <T : Any> regComponent(cls: Class<T>, impl: T) {
        components[cls] = impl
    }

    fun addLookupInterceptors(interceptor: LookupInterceptor) {
        lookupInterceptors.add(interceptor)
    }

    fun addRequestHeaderHandle(handler: RequestHeaderHandler) {
        reqHeaderInterceptors.add(handler)
    }

    fun addResponseHeaderInterceptors(interceptor: ResponseHeaderInterceptor) {
        rspHeaderInterceptors.add(interceptor)
    }

    fun registerEvent(callback: EventCallback) {
        // addIfAbsent stops a callback from being registered twice, so it never receives the same
        // event twice.
        eventCallbacks.addIfAbsent(callback)
    }

    fun dispatcher(): EventCallback? = eventDispatcher

    /**
     * Runs the lookup interceptors in registration order; the last link resolves through
     * [localDns]. Returns the IPs of the final response, in the order its filter gives their
     * addresses (one entry per address, so a preferred strategy puts its family first).
     */
    fun lookup(
        host: String,
        port: Int,
        quicEnabled: Boolean,
        url: String,
        localDns: (String) -> List<IpInfo>
    ): List<IpInfo>? {
        val request = DnsRequest(dnsIndex = DnsIndex(host, port, quicEnabled), url = url)
        // The interceptors are snapshotted, so additions made during a lookup do not affect it.
        val response = LookupChain(lookupInterceptors.toList(), 0, request, localDns).proceed(request)
        val ips = response.ips()
        // An IP is matched by its single address, or failing that by the first address in its
        // list.
        fun IpInfo.address() = inetAddress ?: inetAddressList?.firstOrNull()
        // Without a filter, the chain's order is kept.
        val order = response.filter()?.filter(ips.mapNotNull { it.address() }) ?: return ips
        // Stable sort by position in the filter's order. Example: order [b, a] turns ips [a, b]
        // into [b, a]. Addresses missing from order get -1 and come first.
        return ips.sortedBy { order.indexOf(it.address()) }
    }

    private class LookupChain(
        private val interceptors: List<LookupInterceptor>,
        private val index: Int,
        private val request: DnsRequest,
        private val localDns: (String) -> List<IpInfo>
    ) : LookupInterceptor.Chain {

        override fun request(): DnsRequest = request

        override fun proceed(request: DnsRequest): DnsResponse {
            // Each link creates the next with index + 1. An interceptor that returns without
            // calling proceed ends the chain with its own response.
            if (index < interceptors.size) {
                val next = LookupChain(interceptors, index + 1, request, localDns)
                return interceptors[index].intercept(next)
            }
            // Past the last interceptor, the host of the request as it arrives here, possibly
            // rewritten by an interceptor, goes to localDns.
            return DnsResponse.Builder()
                .setIps(localDns(request.dnsIndex.host))
                .build()
        }
    }

    companion object {
        /**
         * Shared by every center in the process, unlike components. Registering a class again
         * replaces the earlier service.
         */
        private val services = ConcurrentHashMap<Class<*>, Any>()

        /** Shared IO pool (daemon threads) for background DNS, DB and config work. */
        val ioExcPool: ExecutorService by lazy {
            // Created on first use. Threads are daemon and named hey-io-1, hey-io-2, and so on.
            val count = AtomicInteger()
            Executors.newCachedThreadPool { r ->
                Thread(r, "hey-io-${count.incrementAndGet()}").apply { isDaemon = true }
            }
        }

        @JvmStatic
        fun getIOExcPool(): ExecutorService = ioExcPool

        @JvmStatic
        fun <T : Any> getService(cls: Class<T>): T? = services[cls]?.let { cls.cast(it) }

        @JvmStatic
        fun <T : Any> addService(cls: Class<T>, impl: T) {
            services[cls] = impl
        }
    }
}
