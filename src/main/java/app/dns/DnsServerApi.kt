package app.dns

import env.AppEnvironment

/**
 * Endpoints of the HTTP-DNS server. No host is built in: every URL starts with the server base
 * URL the app gives in its HttpDnsConfig.
 */
object DnsServerApi {

    /**
     * Base URL of the configured server, for callers that hold an environment without one (the
     * allnet lookup builds its own environment).
     */
    @Volatile
    var defaultUrl: String = ""

    fun baseUrl(env: AppEnvironment): String = env.serverUrl.ifEmpty { defaultUrl }.trimEnd('/')

    fun hostFor(env: AppEnvironment): String = baseUrl(env)

    /**
     * The same as hostFor: no separate backup server is configured.
     */
    fun backupHostFor(env: AppEnvironment): String = baseUrl(env)

    /**
     * Empty until defaultUrl is set.
     */
    fun defaultHost(): String = defaultUrl.trimEnd('/')

    /** No fixed server IPs exist to retry with. */
    fun retryIpsFor(env: AppEnvironment): List<String?> = emptyList()

    object Path {
        /** Server-host list: "host,ttl,type" lines. */
        fun serverList(): String = "/serverlist"

        /** White list: comma-separated hosts. */
        fun whiteList(): String = "/whitelist"

        /** DN-unit set and IPs of one host. */
        fun dns(): String = "/dns"

        /** External (allnet) lookup answering JSON. */
        fun allnet(): String = "/allnet"
    }

    /** The header every request to the server carries. */
    object Header {
        fun name(): String = "Accept"

        fun value(): String = "*/*"
    }
}

typealias ServerHostDefaults = DnsServerApi
