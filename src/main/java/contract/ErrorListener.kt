package contract

/**
 * Told of errors the library could not handle (the app's unexpected-error callback).
 */
fun interface ErrorListener {
    /**
     * Because this is a fun interface, a Kotlin lambda can be passed where it is expected.
     */
    fun onError(msg: String, throwable: Throwable)
}
