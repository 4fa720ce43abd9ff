/*
 * Holds per-request settings and outcomes: a target IP, retry counters, enable switches, network
 * type, timeouts in milliseconds, and tri-state results for DNS, HTTP and IP. Timeouts are written
 * only through the setters, which check and convert their input via toTimeoutMillis. The counter
 * objects are vals, so copyFrom updates their fields in place rather than replacing them.
 */
package dns

import java.util.concurrent.TimeUnit

/**
 * 请求附加基础信息
 */
class RequestAttachInfo(var targetIp: String = "") {
    // 重试次数
    var retryCount = 0

    // dns 超时
    var dnsTimeout = 0
        private set

    // 请求超时
    var httpTimeout = 0
        private set

    var tcpTimeout = 0
        private set

    val dnsRetry = DnsRetryCounter(0)
    val httpRetry = HttpRetryCounter(0)
    val retryState = RetryState(0, false)
    val retryFlag = RetryFlag(false)

    //dns 解析是否使用
    var dnsEnabled = true

    var httpEnabled = true

    // 网络类型
    var networkType = NetworkType.DEFAULT

    //几种不同的结果
    var dnsResult = TriState.NONE

    var httpResult = TriState.NONE

    var ipResult = TriState.NONE
    fun setDnsTimeout(timeout: Long, unit: TimeUnit) {
        dnsTimeout = toTimeoutMillis(timeout, unit)
    }

    fun setHttpTimeout(timeout: Long, unit: TimeUnit) {
        httpTimeout = toTimeoutMillis(timeout, unit)
    }

    fun setTcpTimeout(timeout: Long, unit: TimeUnit) {
        tcpTimeout = toTimeoutMillis(timeout, unit)
    }

    /**
     * Converts `timeout` in `unit` to whole milliseconds as an int.
     *
     * @throws IllegalArgumentException if `timeout` is negative, rounds down to zero or doesn't fit into an int
     */
    private fun toTimeoutMillis(timeout: Long, unit: TimeUnit): Int {
        require(timeout >= 0L) { "timeout < 0" }
        require(unit != null) { "unit == null" }
        // toMillis truncates and saturates at Long.MAX_VALUE, so the range check below still sees
        // huge inputs. For example, 3 SECONDS gives 3000 and 1500 MICROSECONDS gives 1.
        val millis = unit.toMillis(timeout)
        require(millis <= Int.MAX_VALUE) { "Timeout too large." }
        require(!(millis == 0L && timeout > 0L)) { "Timeout too small." }
        return millis.toInt()
    }

    /**
     * 从另一个对象拷贝次数
     */
    fun copyFrom(info: RequestAttachInfo?) {
        // Only the HTTP, DNS and state retry values are copied. retryFlag, timeouts, switches and
        // results keep their own values, and a null source changes nothing.
        if (info != null) {
            httpRetry.retryTime = info.httpRetry.retryTime
            dnsRetry.retryTime = info.dnsRetry.retryTime
            retryState.retryTime = info.retryState.retryTime
            retryState.isRetryStatus = info.retryState.isRetryStatus
        }
    }

    /**
     * Identity is the target IP alone, matching hashCode, so two infos with different counters or
     * results are equal when targetIp matches.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is RequestAttachInfo) {
            return false
        }
        return !if (targetIp != null)
            targetIp != other.targetIp
        else
            other.targetIp != null
    }

    override fun hashCode(): Int {
        return if (targetIp != null) targetIp.hashCode() else 0
    }

    override fun toString(): String {
        return "RequestAttachInfo(targetIp=$targetIp)"
    }
}
