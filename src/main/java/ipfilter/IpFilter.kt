package ipfilter

import java.net.InetAddress

/**
 * Filters or reorders the addresses of a lookup by a host's IP strategy.
 */
interface IpFilter {

    fun filter(inetAddresses: List<InetAddress>): List<InetAddress>

    /**
     * Names match case-sensitively, so "IPV4" gets the pass-through filter; every call builds a
     * new filter.
     */
    companion object {
        /**
         * "ipv4" / "ipv6" keep one family, "ipv4_preferred" / "ipv6_preferred" put one family
         * first; "default" and any other name keep the list as it is.
         */
        fun forStrategy(strategy: String): IpFilter = when (strategy) {
            "ipv4" -> Ipv4Filter()
            "ipv6" -> Ipv6Filter()
            "ipv4_preferred" -> Ipv4PreferredFilter()
            "ipv6_preferred" -> Ipv6PreferredFilter()
            else -> PassThroughIpFilter()
        }
    }
}
