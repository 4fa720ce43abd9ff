package util

import java.net.InetAddress

/**
 * Checks for literal IP addresses.
 */
object UrlUtils {
    private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
    private val IPV6_CHARS = Regex("^[0-9a-fA-F:.]+$")

    fun isIpv4(s: String): Boolean = IPV4.matches(s)

    fun isIpv6(s: String): Boolean {
        val host = s.removePrefix("[").removeSuffix("]")
        if (!host.contains(':') || !IPV6_CHARS.matches(host)) return false
        // only a literal reaches here, so no name lookup is made
        return try {
            // An IPv4-mapped literal parses to a 4-byte address, so it does not count as IPv6.
            InetAddress.getByName(host).address.size == 16
        } catch (e: Exception) {
            false
        }
    }

    fun isIp(s: String): Boolean = isIpv4(s) || isIpv6(s)

    fun isIpAddress(s: String): Boolean = isIp(s)

    fun isValidIp(s: String): Boolean = isIp(s.trim())

    /** Bytes of a literal IPv4 or IPv6 address. */
    fun ipToBytes(ip: String): ByteArray =
        if (isIpv4(ip)) ip.split('.').map { it.toInt().toByte() }.toByteArray()
        else InetAddress.getByName(ip.removePrefix("[").removeSuffix("]")).address
}
