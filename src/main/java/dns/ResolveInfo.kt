/*
 * Holds a resolved address, an optional address list, host, alias and a Timing. hostAddress and
 * getAddressList return textual IPs and skip unresolved entries.
 */
package dns

import java.net.InetSocketAddress

/**
 * dns 服务返回的主结果
 */
class ResolveInfo() {
    var timing: Timing = Timing()

    var address: InetSocketAddress? = null

    var addresses: List<InetSocketAddress>? = null
    var host: String? = null
    var alias: String? = null

    /**
     * The copy gets a fresh Timing with the same values and the same address; addresses, host and
     * alias are left null.
     */
    fun copy(): ResolveInfo {
        val result = ResolveInfo()
        result.timing.copyFrom(timing)
        result.address = address
        return result
    }

    fun mergeTiming(other: Timing?) {
        timing.copyFrom(other)
    }

    val hostAddress: String?
        get() = if (address != null && address!!.address != null) {
            address!!.address.hostAddress
        } else {
            null
        }

    fun getAddressList(): List<String> {
        return ArrayList<String>().apply {
            addresses?.forEach { address ->
                address.address?.hostAddress?.let { add(it) }
            }
        }
    }
}
