package api

/**
 * Told when a host's IPs change or a set of hosts is refreshed.
 */
interface HostListener {
    /**
     * ips is the host's new list of IP strings.
     */
    fun notifyHostIps(host: String, ips: List<String>)

    /**
     * Called with the whole refreshed set of hosts at once.
     */
    fun notifyHosts(hosts: List<String>)
}
