package iinterface

import com.heytap.nearx.net.Request
import com.heytap.nearx.net.Response
import java.io.IOException

/**
 * Sends one plain HTTP request (to the DNS server or the config server).
 */
interface IRequestHandler {
    @Throws(IOException::class)
    fun doRequest(request: Request): Response
}
