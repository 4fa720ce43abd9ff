/*
 * Records QUIC failures and plain call failures into a call's statistics. reportError first tears
 * down the QUIC path for the request and its stream allocation, then writes the error text and
 * notifies HttpStatHelper. reportCallError only appends the error text.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.tap.CallStats
import com.heytap.nearx.tap.QuicRequests
import com.heytap.nearx.tap.StreamAllocation
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

object QuicErrorReporter {

    @JvmStatic
    fun reportError(
        client: OkHttpClient,
        call: Call,
        request: Request,
        streamAllocation: StreamAllocation,
        exception: Exception
    ) {
        QuicRequests.disable(request)
        // The current QUIC stream, if any, is told about the error before the allocation drops it.
        streamAllocation.quicStream()?.apply {
            onError(exception)
        }
        streamAllocation.setQuicStream(null)
        val callStat = CallStats.of(call)
        if (callStat != null) {
            // Error text is appended as class name, a colon and the message, for example
            // java.io.IOException:timeout.
            callStat.getHttpStat().getErrorMessage()
                .append(exception.javaClass.name)
                .append(":")
                .append(exception.message)

            // Stat handling runs only when the client has a HeyCenter with a registered
            // HttpStatHelper.
            client.heyCenter?.apply {
                getComponent(HttpStatHelper::class.java)?.apply {
                    handleQuicMessage(callStat, exception)
                    callQuicEnd(callStat, false)
                }
            }
        }
    }

    @JvmStatic
    fun reportCallError(client: OkHttpClient, call: Call, exception: Exception) {
        // Does nothing when the call has no CallStats; QUIC state and HttpStatHelper are left
        // untouched.
        CallStats.of(call)?.apply {
            getHttpStat().getErrorMessage()
                .append(exception.javaClass.name)
                .append(":")
                .append(exception.message)
        }
    }
}
