// Stand-in for the forked OkHttp's per-call and per-request side storage (com.heytap.nearx.tap):
// CallExtras/CallStats (values kept on the call), RequestRecorder, QuicRequests, StreamAllocation
// and RouteException.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import dns.NetworkType
import dns.RequestAttachInfo
import dns.Timing
import okhttp3.internal.connection.RealConnection
import java.io.IOException
import java.util.Collections
import java.util.WeakHashMap

object CallExtras {
    private fun Call.extras() = this as? OkHttpClient.RealCall

    fun setCallStat(call: Call, stat: CallStat) { call.extras()?.callStat = stat }
    fun getCallStat(call: Call): CallStat? = call.extras()?.callStat
    fun getTiming(call: Call): Timing? = call.extras()?.timing
    fun getTargetIp(call: Call): String? = call.extras()?.targetIp
    fun getRtt(call: Call): Long? = call.extras()?.rtt
    fun setRtt(call: Call, rtt: Long) { call.extras()?.rtt = rtt }
    fun getDnsType(call: Call): Int? = call.extras()?.dnsType
    fun setNetworkType(call: Call, network: NetworkType) { call.extras()?.network = network }
}

object CallStats {
    fun of(call: Call): CallStat? = CallExtras.getCallStat(call)
}

/** Writes what a call learnt into the request's RequestAttachInfo tag. */
object RequestRecorder {
    fun recordTargetIp(request: Request, ip: String) { request.tag(RequestAttachInfo::class.java)?.targetIp = ip }
    fun recordResponseCode(request: Request, code: Int) { request.tag(RequestAttachInfo::class.java)?.retryCount = code }
}

/** QUIC has no transport here: a request is QUIC only after enable(request). */
object QuicRequests {
    private val enabled = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<okhttp3.Request, Boolean>()))
    fun enable(request: Request) { enabled += request.real }
    fun isEnabled(request: Request) = request.real in enabled
    fun disable(request: Request) { enabled -= request.real }
}

interface QuicStream {
    fun onError(e: Exception)
}

/** The address and connection of a call's last attempt, plus its QUIC stream slot. */
class StreamAllocation internal constructor(@JvmField val address: Address?, private val connection: okhttp3.Connection?) {
    private var quicStream: QuicStream? = null
    fun quicStream() = quicStream
    fun setQuicStream(stream: QuicStream?) { quicStream = stream }

    /** Drops the connection from reuse, so the next attempt connects anew. */
    fun noNewStreams() { (connection as? RealConnection)?.noNewExchanges = true }
}

class RouteException(cause: IOException) : RuntimeException(cause)
