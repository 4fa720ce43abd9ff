/*
 * Built only through Builder, which starts at code 100 with no IPs or filter, or copies an
 * existing response via newBuilder.
 */
package dns

import ipfilter.IpFilter
import okhttp3.httpdns.IpInfo

/**
 * Result of a lookup chain: a code (100 when resolved normally), the IPs and the filter applied.
 */
class DnsResponse private constructor(
    private val code: Int,
    private val ips: MutableList<IpInfo>,
    private val filter: IpFilter?
) {
    fun code(): Int = code

    /**
     * Returns the stored list itself, so a caller's changes alter this response.
     */
    fun ips(): MutableList<IpInfo> = ips

    fun filter(): IpFilter? = filter

    fun newBuilder(): Builder = Builder(this)

    override fun toString(): String = "DnsResponse(code=$code, ips=$ips)"

    class Builder() {
        private var code: Int = CODE_OK
        private var ips: List<IpInfo> = emptyList()
        private var filter: IpFilter? = null

        internal constructor(response: DnsResponse) : this() {
            code = response.code
            // Takes the response's list by reference; build copies it later.
            ips = response.ips
            filter = response.filter
        }

        fun setCode(code: Int) = apply { this.code = code }

        fun setFilter(filter: IpFilter) = apply { this.filter = filter }

        fun setIps(ips: List<IpInfo>) = apply { this.ips = ips }

        /**
         * toMutableList makes a new list per build, so two built responses never share one.
         */
        fun build(): DnsResponse = DnsResponse(code, ips.toMutableList(), filter)
    }

    companion object {
        const val CODE_OK = 100
    }
}
