/*
 * Adapts a RequestHandler to IRequestDelegate by passing every request straight through, including
 * any IOException the handler throws.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.net.IRequestDelegate
import com.heytap.nearx.net.Request
import com.heytap.nearx.net.Response
import contract.RequestHandler
import java.io.IOException

class RequestDelegate(private val requestHandler: RequestHandler) : IRequestDelegate {
    @Throws(IOException::class)
    override fun doRequest(request: Request): Response {
        return requestHandler.doRequest(request)
    }
}
