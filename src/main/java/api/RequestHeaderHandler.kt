package api

/**
 * Gives headers to add to a request; an empty value removes the header.
 */
interface RequestHeaderHandler {
    /**
     * Called per request URL; map keys are header names.
     */
    fun buildHeaders(url: String): Map<String, String>
}
