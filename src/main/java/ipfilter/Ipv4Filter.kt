package ipfilter

import java.net.Inet4Address
import java.net.InetAddress

/**
 *
 * @Description Ip list filter which filters out IPV6 address
 */
class Ipv4Filter : IpFilter {

    /**
     * Keeps only non-loopback IPv4 in input order; an all-IPv6 input gives an empty list.
     */
    override fun filter(inetAddresses: List<InetAddress>): List<InetAddress> {
        val ipv4Addresses = ArrayList<InetAddress>()
        inetAddresses.forEach {
            if (it is Inet4Address && !it.isLoopbackAddress)
                ipv4Addresses.add(it)
        }
        return ipv4Addresses
    }
}
