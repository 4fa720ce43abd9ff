package resolver

/**
 * Key of one DNS request: the host, and the port and QUIC flag of the call that asked for it.
 */
data class DnsIndex(val host: String, val port: Int = 0, val quicEnabled: Boolean = false)
