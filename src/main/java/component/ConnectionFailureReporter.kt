package component

/**
 * Receives connection failures and failing response codes.
 */
interface ConnectionFailureReporter {
    fun report(host: String, port: Int, ip: String, ignoreFailCount: Boolean, exceptionName: String)
}
