/*
 * Returns the very same list it is given, without filtering or reordering.
 */
package ipfilter

import java.net.InetAddress

internal class PassThroughIpFilter : IpFilter {

    override fun filter(inetAddresses: List<InetAddress>) = inetAddresses
}
