package ipfilter

import java.net.Inet6Address
import java.net.InetAddress

/**
 *
 * @Description Ip list filter which filters out IPV4 address
 */
class Ipv6Filter : IpFilter {

    /**
     * Keeps only non-loopback IPv6 in input order; an all-IPv4 input gives an empty list.
     */
    override fun filter(inetAddresses: List<InetAddress>): List<InetAddress> {
        val ipv6Addresses = ArrayList<InetAddress>()
        inetAddresses.forEach {
            if (it is Inet6Address && !it.isLoopbackAddress)
                ipv6Addresses.add(it)
        }
        return ipv6Addresses
    }
}
