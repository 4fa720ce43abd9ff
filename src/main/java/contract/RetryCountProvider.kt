package contract

/**
 * Limits retries per host.
 */
interface RetryCountProvider {
    /** The server answered that [host] is limited. */
    fun onLimited(host: String)

    fun maxRetryCount(host: String): Int
}
