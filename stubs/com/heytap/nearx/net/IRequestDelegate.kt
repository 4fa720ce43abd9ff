// Stand-in for the maker's request-delegate contract: sends a request for the cloud config, with
// the plain request/response pair of com.heytap.nearx.net.
package com.heytap.nearx.net

import java.io.IOException

interface IRequestDelegate {
    @Throws(IOException::class)
    fun doRequest(request: Request): Response
}
