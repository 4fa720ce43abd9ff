package com.heytap.okhttp.extension

import com.heytap.nearx.a.a_2
import com.heytap.nearx.a.c_2
import com.heytap.nearx.a.d_2
import contract.RequestHandler
import java.io.IOException

class RequestDelegate(private val requestHandler: RequestHandler) : a_2 {
    @Throws(IOException::class)
    override fun a(request: c_2): d_2 {
        // Forwards to the handler; IOException passes through to the caller.
        return requestHandler.doRequest(request)
    }
}
