// Stand-in for the maker's request-delegate contract (com.heytap.nearx.a): a_2 sends a request for
// the cloud config; c_2/d_2 are the plain request/response pair of com.heytap.nearx.net.
package com.heytap.nearx.a

import java.io.IOException

typealias c_2 = com.heytap.nearx.net.Request
typealias d_2 = com.heytap.nearx.net.Response

interface a_2 {
    @Throws(IOException::class)
    fun a(request: c_2): d_2
}
