package core

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Process-wide set of DNS-server hosts known to be served by HTTP-DNS.
 */
object HttpDnsResLoader {
    /**
     * A copy-on-write set drops duplicates and lets readers iterate while others add, without
     * locking.
     */
    val dnsOptimizedList: MutableCollection<String> = CopyOnWriteArraySet()
}
