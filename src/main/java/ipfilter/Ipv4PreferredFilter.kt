/*
 * Returns a new list, sorted so that non-loopback IPv4 addresses come ahead of the others; the
 * input list is left unchanged.
 */
package ipfilter

import java.net.Inet4Address
import java.net.InetAddress

/**
 *
 * @Description Ip list filter which favor IPV4 address
 */
class Ipv4PreferredFilter : IpFilter {

    override fun filter(inetAddresses: List<InetAddress>): List<InetAddress> {
        return inetAddresses.sortedWith(Ipv4FirstComparator)
    }

    private object Ipv4FirstComparator : Comparator<InetAddress> {

        /**
         * Returns -1 when o1 is a non-loopback IPv4 address, and otherwise 1 when o2 is one.
         */
        override fun compare(o1: InetAddress, o2: InetAddress): Int {
            return when {
                o1 is Inet4Address && !o1.isLoopbackAddress -> -1
                o2 is Inet4Address && !o2.isLoopbackAddress -> 1
                else -> -1
            }
        }
    }
}
