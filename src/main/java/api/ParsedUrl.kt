package api

/**
 * The parts of a parsed URL that the DNS code needs.
 */
class ParsedUrl(private val scheme: String, private val host: String, private val port: Int) {
    fun scheme(): String = scheme

    fun host(): String = host

    fun port(): Int = port

    /** e.g. "https://" */
    fun schemePrefix(): String = "$scheme://"

    override fun toString(): String = "$scheme://$host:$port"
}
