package interceptor

import com.heytap.nearx.net.Request
import com.heytap.nearx.net.Response

/**
 * Wraps a call to the DNS server (cache or trace); [proceed] performs the call.
 */
interface RequestInterceptor {
    /**
     * Not calling proceed skips the server call; the result may be null.
     */
    fun intercept(request: Request, method: String, proceed: () -> Response?): Response?
}
