// Stand-in for the maker's plain HTTP model (com.heytap.nearx.net): the one request/response pair
// that every doRequest takes (the DNS server and the cloud config), sent by RequestHandlerImpl.
package com.heytap.nearx.net

class Request private constructor(
    val url: String,
    val headers: List<Pair<String, String>>,
    val connectTimeout: Int,
    val readTimeout: Int,
    val writeTimeout: Int
) {
    override fun toString() = "Request(url=$url, headers=$headers)"

    class Builder {
        private var url = ""
        private val headers = mutableListOf<Pair<String, String>>()
        private var timeouts = intArrayOf(10_000, 10_000, 10_000)

        fun url(url: String) = apply { this.url = url }
        fun header(name: String, value: String) = apply { headers.removeAll { it.first.equals(name, true) }; headers += name to value }
        fun addHeader(name: String, value: String) = apply { headers += name to value }
        /** Connect, read and write timeouts in milliseconds. */
        fun timeout(connect: Int, read: Int, write: Int) = apply { timeouts = intArrayOf(connect, read, write) }
        fun timeouts(connect: Int, read: Int, write: Int) = timeout(connect, read, write)
        fun headers(): List<Pair<String, String>> = headers
        fun build() = Request(url, headers.toList(), timeouts[0], timeouts[1], timeouts[2])
    }
}

/** [headers] looks names up case-insensitively. */
class Response(
    private val code: Int,
    private val message: String,
    private val headers: Map<String, String>,
    private val body: String?
) {
    fun code() = code
    fun message() = message
    fun headers() = headers
    fun body() = body
    override fun toString() = "Response(code=$code, message=$message)"
}
