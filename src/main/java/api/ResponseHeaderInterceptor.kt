package api

import app.function.Function1

/**
 * Reads headers of a response; [headerGet] returns a header's value or null.
 */
interface ResponseHeaderInterceptor {
    /**
     * url is the request whose response headers are read.
     */
    fun handleResponseHeaders(url: String, headerGet: Function1<String, String?>)
}
