// Stand-in for the forked OkHttp's internals (com.heytap.nearx.tap): the config-version header
// merge, the stats recorder, the QUIC engine and connection (no QUIC transport), the app trace
// helper and the version strings.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import request.cache.Logger

private const val CONF_VER = "TAP-APP-CONF-VER"

/** Every request gets the center's headers. */
fun needInjectHeaders(request: Request) = true

/** TAP-APP-CONF-VER carries "productId:version" entries, one per product, comma separated. */
object ConfVersionHeaders {
    private fun product(entry: String) = entry.substringBefore(':')

    fun mergeRequestValue(newValue: String, oldValues: List<String>): String =
        (oldValues.flatMap { it.split(',') }.filter { it.isNotBlank() && product(it) != product(newValue) } + newValue)
            .joinToString(",")

    /** The answer to our own product's entry was read by the center, so the app does not see it. */
    fun processResponse(response: Response, configVersion: String): Response {
        val value = response.header(CONF_VER)
        if (configVersion.isEmpty() || value == null || product(value) != product(configVersion)) return response
        return Response(response.real.newBuilder().removeHeader(CONF_VER).build())
    }
}

/** The fork's own stats listener; it keeps nothing beyond what HttpStatHelper records. */
class HttpStatRecorder(private val helper: HttpStatHelper) : EventListener() {
    fun newStream(call: Call) {}
    fun secureConnectEnd(call: Call, handshake: Handshake?, proxy: Int?) {}
}

class QuicEngine

class QuicConnection(private val route: Route, private val rtt: Long) : Connection {
    override fun route() = route
    override fun protocol() = Protocol.QUIC
    fun rtt() = rtt
}

object AppTraceHelper {
    fun create(productId: String, logger: Logger) = AppTrace(productId, logger)
}

object Version {
    fun userAgent() = "okhttp/${okhttp3.OkHttp.VERSION}"

    fun okhttpVersion(): String = okhttp3.OkHttp.VERSION
}
