package com.heytap.nearx.taphttp.statitics

import android.content.SharedPreferences
import android.os.SystemClock
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import dns.DnsType
import iinterface.IDeviceIdentity
import java.io.IOException

/**
 * Collects the [CallStat] of each call and hands every finished call (after its body) and every
 * HTTP-DNS server request to the app's [StatisticCallback] (HttpStatConfig.statisticCaller).
 * Registered only when stats are enabled.
 */
class HttpStatHelper(
    private val heyCenter: HeyCenter,
    private val statConfig: HttpStatConfig,
    sp: SharedPreferences,
    private val identity: IDeviceIdentity
) {

    /** Null when stats are disabled, so the listener skips all stat work for the call. */
    fun callStart(host: String, encodedPath: String, networkType: Any?): CallStat? {
        // Returning null here spares the listener all stat work when stats are off.
        if (!statConfig.getEnable()) return null
        return CallStat().apply {
            commonStat.host = host
            commonStat.path = encodedPath
            commonStat.networkType = networkType?.toString() ?: ""
            // uptimeMillis is monotonic and stops in deep sleep. totalTime is end minus start in
            // that clock.
            commonStat.startTime = SystemClock.uptimeMillis()
        }
    }

    fun callResponseHeadersEnd(stat: CallStat, code: Int) {
        stat.commonStat.code = code
    }

    fun callEnd(stat: CallStat, success: Boolean) {
        stat.commonStat.isSuccess = success
        stat.commonStat.endTime = SystemClock.uptimeMillis()
    }

    fun callException(stat: CallStat, ioe: IOException) {
        appendError(stat.httpStat.errorMessage, ioe)
    }

    fun callQuicEnd(stat: CallStat, success: Boolean) {
        stat.quicStat.isQuicSuccess = success
    }

    fun handleQuicMessage(stat: CallStat, e: Exception) {
        appendError(stat.quicStat.quicErrorMessage, e)
    }

    /** The body finished: the call is complete and is reported. */
    fun callHttpBody(stat: CallStat, success: Boolean) {
        stat.httpStat.isBodySuccess = success
        // Reported at the end of the body. A call whose body never finishes is never reported.
        report(stat)
    }

    fun callQuicBody(stat: CallStat, success: Boolean) {
        // QUIC bodies set the same httpStat flag, so the reported success covers both paths.
        stat.httpStat.isBodySuccess = success
        report(stat)
    }

    fun connFailed(stat: CallStat, ip: String, dnsType: DnsType, ioe: IOException) {
        recordConnection(stat, ip, dnsType)
        appendError(stat.httpStat.errorMessage, ioe)
    }

    fun connAcquire(stat: CallStat, ip: String, dnsType: DnsType, network: Any?) {
        recordConnection(stat, ip, dnsType)
        // A known network replaces the type recorded at callStart.
        if (network != null) stat.commonStat.networkType = network.toString()
    }

    /**
     * One request to the HTTP-DNS server. The callers fill the six text fields differently (server
     * list: path, server, region, device id, app id, message; white list: path, trace id, env,
     * device label, region, message), so they are reported by position.
     */
    fun reportHttpDns(
        success: Boolean,
        path: String?,
        server: String?,
        field3: String?,
        field4: String?,
        field5: String?,
        message: String?
    ) {
        // Keys are positional because the two callers give the fields different meanings. Null
        // values become empty strings.
        send(
            EVENT_HTTP_DNS, mapOf(
                "success" to success.toString(),
                "path" to path.orEmpty(),
                "server" to server.orEmpty(),
                "field3" to field3.orEmpty(),
                "field4" to field4.orEmpty(),
                "field5" to field5.orEmpty(),
                "message" to message.orEmpty()
            )
        )
    }

    private fun recordConnection(stat: CallStat, ip: String, dnsType: DnsType) {
        stat.commonStat.targetIp = ip
        stat.commonStat.dnsType = dnsType.name
        // Records the protocol currently set on the stat. Every acquired or failed connection adds
        // an entry, so a retry can list the same protocol twice, e.g. "h2,h2".
        stat.commonStat.protocols.add(stat.commonStat.protocol)
    }

    private fun appendError(sb: StringBuilder, e: Exception) {
        // Errors are joined with ';', e.g.
        // "java.io.IOException:reset;java.net.SocketTimeoutException:null". A null message prints
        // as "null".
        if (sb.isNotEmpty()) sb.append(";")
        sb.append(e.javaClass.name).append(":").append(e.message)
    }

    private fun report(stat: CallStat) {
        val common = stat.commonStat
        send(
            EVENT_CALL, mapOf(
                "host" to common.host,
                "path" to common.path,
                "success" to (common.isSuccess && stat.httpStat.isBodySuccess).toString(),
                "code" to common.code.toString(),
                "protocols" to common.protocols.joinToString(","),
                "targetIp" to common.targetIp,
                "dnsType" to common.dnsType,
                "networkType" to common.networkType,
                "totalTime" to (common.endTime - common.startTime).toString(),
                "http" to stat.httpStat.toString(),
                "quic" to stat.quicStat.toString(),
                "bodyException" to stat.isBodyException.toString()
            )
        )
    }

    /** Sent on the IO pool, so the app's callback never blocks a call. */
    private fun send(eventId: String, map: Map<String, String>) {
        // Checked again here because reportHttpDns does not pass through callStart.
        if (!statConfig.getEnable()) return
        val caller = statConfig.statisticCaller ?: return
        // The device label is added last, so it overrides any "device" key already in map.
        val event = map + ("device" to identity.statLabel())
        // Events go to the shared IO pool and may reach the sink in a different order from the
        // calls.
        HeyCenter.ioExcPool.execute {
            try {
                caller.recordCustomEvent(heyCenter.context, APP_CODE, CATEGORY, eventId, event)
            } catch (t: Throwable) {
                heyCenter.logger.warn(TAG, "statistic callback failed: $t")
            }
        }
    }

    companion object {
        private const val TAG = "HttpStatHelper"

        /** Service code of this library in the app's statistics. */
        const val APP_CODE = 1000

        private const val CATEGORY = "net_okhttp"
        private const val EVENT_CALL = "call_stat"
        private const val EVENT_HTTP_DNS = "httpdns_stat"
    }
}
