/*
 * Mirrors each OkHttp event to the superclass, an optional delegate, an optional EventCallback (as
 * a RequestEvent with a CallInfo) and an optional HttpStatRecorder, then turns the call's timing
 * marks into phase durations for statistics. callStart asks HttpStatHelper for a CallStat and
 * attaches it to the call through CallExtras. Handlers that compute statistics read it back and
 * skip that work when none is attached. Each start handler stamps the timing object kept in
 * CallExtras, and the matching end handler subtracts the two marks into a listener field or the
 * CallStat. The five duration fields are appended to the CallStat's lists on a final response
 * header, on failure, or between protocol rounds.
 */
package com.heytap.okhttp.extension

import android.os.SystemClock
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.CallExtras
import com.heytap.nearx.tap.HttpStatRecorder
import com.heytap.nearx.tap.QuicConnection
import com.heytap.nearx.tap.RequestRecorder
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.taphttp.statitics.bean.ExtraTime
import common.StringUtils
import dns.DnsType
import event.CallInfo
import event.EventCallback
import request.cache.RequestEvent
import util.orEmptyText
import util.orZero
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

class HttpStatEventListener(
    private val delegate: EventListener?,
    private val callback: EventCallback?,
    private val httpStatHelper: HttpStatHelper?
) : com.heytap.nearx.okhttp3.EventListener() {

    /**
     * Phase durations in milliseconds for the current round, kept on the listener instance rather
     * than in the CallStat; each stays 0 until its end event, and a value above 0 means a repeat
     * of that phase goes to extraTime.
     */
    private var dnsTime = 0L
    private var connectTime = 0L
    private var tlsTime    = 0L
    private var requestTime= 0L
    private var responseHeaderTime = 0L
    // durations of phases that run more than once within a call
    private var extraTime = ExtraTime()
    /**
     * Exists only when a helper is given, so with a null helper the recorder is skipped along with
     * every helper report.
     */
    private val statListener: HttpStatRecorder? =
        if (httpStatHelper == null) null else HttpStatRecorder(httpStatHelper)

    /**
     * A new CallTagProvider is built for each callback event; nothing is cached between events.
     */
    private fun createCallInfo(call: Call): CallInfo = CallTagProvider(call)

    private fun attachCallStat(call: Call, stat: CallStat) {
        CallExtras.setCallStat(call, stat)
    }

    /**
     * Appends one entry to each of the five lists, so the lists stay index-aligned: entry n of
     * every list belongs to the same round.
     */
    private fun recordTimes(stat: CallStat) {
        stat.httpStat.dnsTimes.add(dnsTime)
        stat.httpStat.connectTimes.add(connectTime)
        stat.httpStat.tlsTimes.add(tlsTime)
        stat.httpStat.requestTimes.add(requestTime)
        stat.httpStat.responseHeaderTimes.add(responseHeaderTime)
    }

    /**
     * Matches "QUIC" case-insensitively, so "quic" from a protocol name also counts.
     */
    private fun isQuicProtocol(p: String) = StringUtils.equals(p, "QUIC", true)

    private fun getCallStat(call: Call) = CallExtras.getCallStat(call)

    /**
     * Also empties the protocol, so QUIC checks fail until connectionAcquired or connectFailed set
     * it again. quicStartTime is restamped with uptimeMillis, the same monotonic clock family used
     * for elapsed times.
     */
    private fun resetTimes(stat: CallStat) {
        dnsTime = 0; connectTime = 0; tlsTime = 0
        requestTime = 0; responseHeaderTime = 0; extraTime.reset()
        stat.commonStat.protocol = ""
        stat.quicStat.apply {
            quicStartTime = SystemClock.uptimeMillis()
            quicDnsTime = 0; quicConnectTime = 0; quicHeaderTime = 0
            StringUtils.clear(quicErrorMessage)
        }
    }

    /**
     * A plain method rather than an override, because it carries an extra proxy value that it
     * forwards only to the recorder. The TLS duration is sslEndTime minus sslStartTime. For
     * example, 1300 - 1250 gives 50. A second handshake in the same round also writes its value to
     * extraTime.tls.
     */
    fun recordSecureConnectEnd(call: Call, handshake: Handshake?, proxy: Int?) {
        super.secureConnectEnd(call, handshake)
        delegate?.secureConnectEnd(call, handshake)
        callback?.onEvent(RequestEvent.SECURE_CONNECT_END, createCallInfo(call), handshake ?: Any(), call.request().url.toString())

        statListener?.secureConnectEnd(call, handshake, proxy)

        CallExtras.getTiming(call)?.markSslEnd()
        CallExtras.getCallStat(call)?.let { stat ->
            CallExtras.getTiming(call)?.let {
                val t = it.sslEndTime - it.sslStartTime
                if (tlsTime > 0) extraTime.tls = t
                tlsTime = t
            }
        }
    }

    override fun callEnd(call: Call) {
        super.callEnd(call)
        delegate?.callEnd(call)
        callback?.onEvent(RequestEvent.CALL_END, createCallInfo(call))
        statListener?.callEnd(call)

        // The finish mark is set before any stat work, so the timing object is closed even when no
        // CallStat is attached.
        CallExtras.getTiming(call)?.markFinish()

        // Body time runs from the first body read to its end: lastByteStart 2000 and lastByteEnd
        // 2350 give 350. It is reported as a successful QUIC or HTTP body, chosen by the protocol
        // string the CallStat holds at this point.
        getCallStat(call)?.let { stat ->
            CallExtras.getTiming(call)?.let {
                if (isQuicProtocol(stat.commonStat.protocol)) {
                    stat.quicStat.quicBodyTime = (it.lastByteEnd - it.lastByteStart)
                    httpStatHelper?.callQuicBody(stat, true)
                } else {
                    stat.httpStat.bodyTime = (it.lastByteEnd - it.lastByteStart)
                    httpStatHelper?.callHttpBody(stat, true)
                }
            }
        }
    }

    /**
     * On failure the header phase is reported as 0, and the request time is measured up to the
     * first response byte. If no response header arrived, that difference is computed from
     * whatever first-byte mark exists. A failure after a non-redirect header end (the body) was
     * already recorded and ended there, so only the error and the body report are added.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        super.callFailed(call, ioe)
        delegate?.callFailed(call, ioe)
        callback?.onEvent(RequestEvent.CALL_FAILED, createCallInfo(call), ioe)
        statListener?.callFailed(call, ioe)

        CallExtras.getTiming(call)?.markFinish()
        getCallStat(call)?.let { stat ->
            httpStatHelper?.callException(stat, ioe)
            CallExtras.getTiming(call)?.takeIf { !stat.isBodyException }?.let {
                requestTime = it.firstByteStart - it.sendStartTime
                responseHeaderTime = 0
                recordTimes(stat)
            }
            if (!stat.isBodyException) httpStatHelper?.callEnd(stat, false)
            // A body report with success false follows every failure, whether or not the header
            // phase had already ended.
            if (isQuicProtocol(stat.commonStat.protocol)) {
                httpStatHelper?.callQuicBody(stat, false)
            } else {
                httpStatHelper?.callHttpBody(stat, false)
            }
        }
    }

    override fun callStart(call: Call) {
        super.callStart(call)
        delegate?.callStart(call)
        callback?.onEvent(RequestEvent.CALL_START, createCallInfo(call))
        statListener?.callStart(call)

        // Starts the call-level timing before the CallStat exists, so this mark does not depend on
        // the helper.
        CallExtras.getTiming(call)?.markStartTime()

        // The CallStat is keyed by host, encoded path and network type; if the helper is null or
        // returns null, no stat is attached and every stat block in later handlers is skipped.
        call.request().url.let { url ->
            httpStatHelper?.callStart(url.host(), url.encodedPath(), call.request().networkType())
                ?.let {
                    attachCallStat(call, it)
                }
        }
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        delegate?.connectEnd(call, inetSocketAddress, proxy, protocol)
        callback?.onEvent(RequestEvent.CONNECTION_END, createCallInfo(call), inetSocketAddress, proxy, protocol ?: Any(), call.request().url.toString())
        statListener?.connectEnd(call, inetSocketAddress, proxy, protocol)

        CallExtras.getTiming(call)?.markConnectEnd()
        CallExtras.getCallStat(call)?.let { stat ->
            CallExtras.getTiming(call)?.let {
                // Connect time is connectEndTime minus connectStartTime, such as 400 - 320 = 80.
                // The same value feeds the QUIC connect time, while a repeat within a round goes
                // to extraTime.connect.
                val t = it.connectEndTime - it.connectStartTime
                if (connectTime > 0) extraTime.connect = t
                connectTime = t
                stat.quicStat.quicConnectTime = t
            }
        }
    }

    override fun connectFailed(
        call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy,
        protocol: Protocol?, ioe: IOException
    ) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        delegate?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        callback?.onEvent(RequestEvent.CONNECTION_FAILED, createCallInfo(call), inetSocketAddress, proxy, ioe)
        statListener?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)

        CallExtras.getTiming(call)?.markConnectFailed()
        CallExtras.getCallStat(call)?.let { stat ->
            stat.commonStat.targetIp = CallExtras.getTargetIp(call) ?: ""
            // The QUIC check runs before the protocol is overwritten below, so it sees the
            // protocol of the previous attempt. The RTT falls back to 0, which connectStart stored
            // for this attempt.
            if (isQuicProtocol(stat.commonStat.protocol)) {
                stat.quicStat.quicRtt = CallExtras.getRtt(call) ?: 0
            }
            // With no Protocol given, the attempt is recorded as "HTTP".
            stat.commonStat.protocol = protocol?.name ?: "HTTP"
            // Flushes the repeat-phase durations gathered so far as one string entry, then clears
            // them so the next attempt starts empty.
            stat.httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()
            httpStatHelper
                ?.connFailed(
                    stat,
                    inetSocketAddress.address?.hostAddress.orEmptyText(),
                    DnsType.fromCode(CallExtras.getDnsType(call).orZero()),
                    ioe
                )
        }
    }

    /**
     * Forwards only to the superclass, delegate and recorder; no callback event or timing mark is
     * made for the socket step.
     */
    override fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectSocketEnd(call, inetSocketAddress, proxy)
        delegate?.connectSocketEnd(call, inetSocketAddress, proxy)
        statListener?.connectSocketEnd(call, inetSocketAddress, proxy)
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectStart(call, inetSocketAddress, proxy)
        delegate?.connectStart(call, inetSocketAddress, proxy)
        callback?.onEvent(RequestEvent.CONNECTION_START, createCallInfo(call), inetSocketAddress, proxy)
        statListener?.connectStart(call, inetSocketAddress, proxy)

        CallExtras.getTiming(call)?.markConnectStart()
        // Zeroes the RTT at each attempt, so a failure before a QUIC connection is acquired
        // reports 0 rather than a value left from an earlier attempt.
        CallExtras.setRtt(call, 0L)
    }

    override fun connectionAcquired(call: Call, conn: Connection) {
        super.connectionAcquired(call, conn)
        delegate?.connectionAcquired(call, conn)
        val network = conn.route().address().network
        // Stores the route's network on the call before the callback fires, so callback handlers
        // can read it.
        CallExtras.setNetworkType(call, network)
        callback?.onEvent(RequestEvent.CONNECTION_ACQUIRED, createCallInfo(call), conn.route().socketAddress() ?: "")
        statListener?.connectionAcquired(call, conn)

        // Host address of the route's socket, or empty text when it has no resolved address.
        val ip = conn.route().socketAddress().address?.hostAddress.orEmptyText()
        getCallStat(call)?.let { stat ->
            stat.commonStat.targetIp = ip
            stat.commonStat.protocol = conn.protocol()?.name.orEmptyText()
            // As in connectFailed, the pending repeat-phase durations are flushed to the list and
            // cleared once a connection is settled.
            stat.httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()
            httpStatHelper?.connAcquire(stat,
                conn.route().socketAddress().address?.hostAddress.orEmptyText(),
                DnsType.fromCode(conn.route().dnsType.orZero()),
                conn.route().address().network)
            // RTT is only measured for QUIC connections; other protocols keep the 0 set in
            // connectStart.
            if (conn is QuicConnection) {
                val rtt = conn.rtt()
                CallExtras.setRtt(call, rtt)
                stat.quicStat.quicRtt = rtt
            }
            // InetAddress.hostName may do a reverse lookup when the address was built without a
            // name; the result replaces the domain set in dnsStart.
            conn.route().socketAddress().address?.hostName?.let { stat.quicStat.quicDomain = it }
        }
        // Runs even without a CallStat, so the request recorder gets the IP whenever a connection
        // is acquired.
        RequestRecorder.recordTargetIp(call.request(), ip)
    }

    override fun connectionReleased(call: Call, conn: Connection) {
        super.connectionReleased(call, conn)
        delegate?.connectionReleased(call, conn)
        callback?.onEvent(RequestEvent.CONNECTION_RELEASED, createCallInfo(call), conn)
        statListener?.connectionReleased(call, conn)
    }

    override fun dnsEnd(call: Call, domain: String, inetAddressList: List<InetAddress>) {
        super.dnsEnd(call, domain, inetAddressList)
        delegate?.dnsEnd(call, domain, inetAddressList)
        callback?.onEvent(RequestEvent.DNS_END, createCallInfo(call), domain, inetAddressList)
        statListener?.dnsEnd(call, domain, inetAddressList)

        CallExtras.getTiming(call)?.markDnsEnd()
        getCallStat(call)?.let { stat ->
            CallExtras.getTiming(call)?.let {
                // DNS time is dnsEndTime minus dnsStartTime, such as 150 - 110 = 40. A second
                // lookup in the same round, say 25, goes to extraTime.dns and also replaces
                // dnsTime.
                val t = it.dnsEndTime - it.dnsStartTime
                if (dnsTime > 0) extraTime.dns = t
                dnsTime = t
                stat.quicStat.quicDnsTime = t
            }
        }
    }

    override fun dnsStart(call: Call, domain: String) {
        super.dnsStart(call, domain)
        delegate?.dnsStart(call, domain)
        callback?.onEvent(RequestEvent.DNS_START, createCallInfo(call), domain)
        statListener?.dnsStart(call, domain)

        CallExtras.getTiming(call)?.markDnsStart()
        // Seeds the QUIC domain with the requested name; connectionAcquired may later replace it
        // with the resolved host name.
        getCallStat(call)?.let { it.quicStat.quicDomain = domain }
    }

    override fun newSteam(call: Call) {
        super.newSteam(call)
        delegate?.newSteam(call)
        statListener?.newStream(call)

        // with more than one protocol tried, store the finished round and start a new one
        getCallStat(call)?.let { stat ->
            if (stat.commonStat.protocols.size > 1) {
                // With a single protocol nothing happens here, and the times are recorded only at
                // response headers or on failure.
                recordTimes(stat)
                resetTimes(stat)
            }
        }
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        delegate?.requestBodyEnd(call, byteCount)
        callback?.onEvent(RequestEvent.REQUEST_BODY_END, createCallInfo(call), byteCount)
        statListener?.requestBodyEnd(call, byteCount)

        // The send-end mark is only set here; these handlers do not compute a duration from it.
        CallExtras.getTiming(call)?.markSendEnd()
    }

    override fun requestBodyStart(call: Call) {
        super.requestBodyStart(call)
        delegate?.requestBodyStart(call)
        callback?.onEvent(RequestEvent.REQUEST_BODY_START, createCallInfo(call))
        statListener?.requestBodyStart(call)

        CallExtras.getTiming(call)?.markRequestBodyStart()
    }

    /**
     * No callback event is sent for request end; only the delegate and the recorder see it.
     */
    override fun requestEnd(call: Call, isReuseConn: Boolean) {
        super.requestEnd(call, isReuseConn)
        delegate?.requestEnd(call, isReuseConn)
        statListener?.requestEnd(call, isReuseConn)
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        delegate?.requestHeadersEnd(call, request)
        callback?.onEvent(RequestEvent.REQUEST_HEADER_END, createCallInfo(call), request)
        statListener?.requestHeadersEnd(call, request)

        CallExtras.getTiming(call)?.markRequestHeadersEnd()
    }

    override fun requestHeadersStart(call: Call) {
        super.requestHeadersStart(call)
        delegate?.requestHeadersStart(call)
        callback?.onEvent(RequestEvent.REQUEST_HEADER_START, createCallInfo(call))
        statListener?.requestHeadersStart(call)

        // The send start is taken at request headers, not at the body, and is the base for both
        // requestTime and the QUIC header time.
        CallExtras.getTiming(call)?.markSendStart()
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        delegate?.responseBodyEnd(call, byteCount)
        callback?.onEvent(RequestEvent.RESPONSE_BODY_END, createCallInfo(call), byteCount)
        statListener?.responseBodyEnd(call, byteCount)

        // Paired with the mark in responseBodyStart; callEnd subtracts the two into the body time.
        CallExtras.getTiming(call)?.markLastByteEnd()
    }

    override fun responseBodyStart(call: Call) {
        super.responseBodyStart(call)
        delegate?.responseBodyStart(call)
        callback?.onEvent(RequestEvent.RESPONSE_BODY_START, createCallInfo(call))
        statListener?.responseBodyStart(call)

        CallExtras.getTiming(call)?.markLastByteStart()
    }

    override fun responseEnd(call: Call, isReuseConn: Boolean, response: Response?) {
        super.responseEnd(call, isReuseConn, response)
        delegate?.responseEnd(call, isReuseConn, response)
        statListener?.responseEnd(call, isReuseConn, response)
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        delegate?.responseHeadersEnd(call, response)
        callback?.onEvent(RequestEvent.RESPONSE_HEADER_END, createCallInfo(call), response)
        statListener?.responseHeadersEnd(call, response)

        CallExtras.getTiming(call)?.markFirstByteEnd()
        // The response code is recorded on the request whether or not a CallStat exists.
        RequestRecorder.recordResponseCode(call.request(), response.code.orZero())

        getCallStat(call)?.let { stat ->
            val code = response.code.orZero()
            httpStatHelper?.callResponseHeadersEnd(stat, code)
            CallExtras.getTiming(call)?.let {
                if (isQuicProtocol(stat.commonStat.protocol)) {
                    // QUIC header time spans from sending to the end of the headers, while
                    // responseHeaderTime below covers only the headers: send 1000, first byte 1180
                    // and headers ended 1200 give 200 and 20.
                    stat.quicStat.quicHeaderTime = (it.firstByteEnd - it.sendStartTime)
                    httpStatHelper?.callQuicEnd(stat, true)
                }
                responseHeaderTime = (it.firstByteEnd - it.firstByteStart)
            }
            // redirects are not finished yet, so they are not reported as call end
            if (code !in 300..399) {
                recordTimes(stat)
                httpStatHelper?.callEnd(stat, true)
                stat.isBodyException = true
            }
        }
    }

    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        delegate?.responseHeadersStart(call)
        callback?.onEvent(RequestEvent.RESPONSE_HEADER_START, createCallInfo(call))
        statListener?.responseHeadersStart(call)

        CallExtras.getTiming(call)?.markFirstByteStart()
        getCallStat(call)?.let {
            CallExtras.getTiming(call)?.let {
                // Request time is first-byte start minus send start: 1180 - 1000 gives 180. On
                // failure callFailed recomputes it the same way.
                requestTime = (it.firstByteStart - it.sendStartTime)
            }
        }
    }

    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        delegate?.secureConnectStart(call)
        callback?.onEvent(RequestEvent.SECURE_CONNECT_START, createCallInfo(call))
        statListener?.secureConnectStart(call)

        // Only stamps the start; the duration is computed in recordSecureConnectEnd, not in an
        // override of secureConnectEnd.
        CallExtras.getTiming(call)?.markSslStart()
    }
}
