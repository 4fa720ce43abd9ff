/*
 * Wraps one HTTP-DNS server answer. create turns a possibly null response into a result that
 * succeeds only on HTTP 200; it keeps the body and a short message, and keeps the raw response
 * only when asked.
 */
package app.dns

import com.heytap.nearx.net.Response
import env.AppEnvironment
import request.cache.Logger

/**
 * The answer of the HTTP-DNS server: success means HTTP 200.
 */
class ServerHostResult(
    private val response: Response?,
    private val success: Boolean,
    private val body: String?,
    private val message: String?
) {
    fun isSuccess(): Boolean = success

    fun body(): String? = body

    fun message(): String? = message

    fun response(): Response? = response

    companion object {
        fun create(
            tag: String,
            url: String,
            response: Response?,
            keepResponse: Boolean,
            env: AppEnvironment,
            logger: Logger?
        ): ServerHostResult {
            // A missing response fails with no body, and its message names the URL.
            if (response == null) return ServerHostResult(null, false, null, "no response from $url")
            val code = response.code()
            val body = response.body()
            if (env.isDebug()) logger?.debug(tag, "response of $url: code $code, body $body")
            // A code other than 200 fails but keeps its body. For example, 404 gives success false
            // and the message "code 404".
            return ServerHostResult(if (keepResponse) response else null, code == 200, body, "code $code")
        }
    }
}

typealias DnsServerResponse = ServerHostResult
typealias HostResponse = ServerHostResult
typealias ServerResponse = ServerHostResult
