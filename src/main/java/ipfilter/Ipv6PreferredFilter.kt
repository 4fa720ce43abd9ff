/*
 * Returns a new list, sorted so that non-loopback IPv6 addresses come ahead of the others; the
 * input list is left unchanged.
 */
package ipfilter

import java.net.Inet6Address
import java.net.InetAddress

/**
 *
 * @Description Ip list filter which favor IPV6 address
 */
class Ipv6PreferredFilter : IpFilter {

    override fun filter(inetAddresses: List<InetAddress>): List<InetAddress> {
        return inetAddresses.sortedWith(Ipv6FirstComparator)
    }

    private object Ipv6FirstComparator : Comparator<InetAddress> {

        /**
         * Returns -1 when o1 is a non-loopback IPv6 address, and otherwise 1 when o2 is one.
         */
        override fun compare(o1: InetAddress, o2: InetAddress): Int {
            return when {
                o1 is Inet6Address && !o1.isLoopbackAddress -> -1
                o2 is Inet6Address && !o2.isLoopbackAddress -> 1
                else -> -1
            }
        }
    }
}
