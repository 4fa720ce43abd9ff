// Stand-in for the forked OkHttp's speed-limited bodies (com.heytap.nearx.tap): every chunk waits
// on the client's SpeedLimiter and is counted by its SpeedMonitor.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.RequestBody
import com.heytap.nearx.okhttp3.ResponseBody
import com.heytap.nearx.okhttp3.SpeedLimiter
import com.heytap.nearx.okhttp3.SpeedMonitor
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSource
import okio.buffer

private const val CHUNK = 8192L

class RequestSpeedBody(
    private val body: RequestBody,
    private val limiter: SpeedLimiter,
    private val monitor: SpeedMonitor
) : RequestBody() {
    override fun contentType() = body.contentType()
    override fun contentLength() = body.contentLength()
    override fun writeTo(sink: BufferedSink) {
        val buffer = Buffer().also { body.writeTo(it) }
        while (!buffer.exhausted()) {
            val n = minOf(CHUNK, buffer.size)
            limiter.acquire(n)
            sink.write(buffer, n)
            monitor.record(n)
        }
    }
}

class ResponseSpeedBody(
    private val body: ResponseBody,
    private val limiter: SpeedLimiter,
    private val monitor: SpeedMonitor
) : ResponseBody() {
    private val source by lazy {
        object : ForwardingSource(body.source()) {
            override fun read(sink: Buffer, byteCount: Long): Long =
                super.read(sink, minOf(byteCount, CHUNK)).also { if (it > 0) { limiter.acquire(it); monitor.record(it) } }
        }.buffer()
    }
    override fun contentType() = body.contentType()
    override fun contentLength() = body.contentLength()
    override fun source() = source
}
