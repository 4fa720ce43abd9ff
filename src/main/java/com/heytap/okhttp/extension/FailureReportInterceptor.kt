/*
 * Reports the outcome of each call to the HeyCenter's ConnectionFailureReporter component. Every
 * response is reported, whatever its status code. The failure count is ignored except for a few
 * codes. Connect failures and socket timeouts are reported as counted failures and then rethrown
 * unchanged, whether thrown directly or as the cause of a RouteException. Nothing is reported
 * unless the ConnectionQuality component exists and is enabled.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.RouteException
import com.heytap.nearx.taphttp.core.HeyCenter
import component.ConnectionFailureReporter
import component.ConnectionQuality
import dns.RequestAttachInfo
import util.notNull
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * A null center turns every report into a no-op, while calls still proceed and exceptions still
 * propagate.
 */
internal class FailureReportInterceptor(
        private val center: HeyCenter?
) : Interceptor {

    companion object {
        private const val TAG = "SpecialConnectionStub"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            val response = chain.proceed(request)
            reportResponse(request, response)
            return response
        } catch (t: ConnectException) {
            reportFailure(request, t.toString().notNull(), false)
            throw t
        } catch (t: SocketTimeoutException) {
            center?.logger?.e(TAG, "will mark failed when SocketTimeoutException")
            reportFailure(request, t.toString().notNull(), false)
            throw t
        } catch (routeException: RouteException) {
            // Other route failures pass through unreported, so only connect and timeout causes
            // count against the address.
            val cause = routeException.cause
            if (cause != null && (cause is ConnectException || cause is SocketTimeoutException)) {
                reportFailure(request, routeException.toString().notNull(), false)
            }
            throw routeException
        }
    }

    private fun reportResponse(request: Request, response: Response) {
        val code = response.code
        // A 503 gives true, so the failure is counted; a 200 or even a 500 gives false, so the
        // report is sent with the failure count ignored.
        val isAlarmCallErr = when (code) {
            //This error code is considered to be a server or network problem
            501, 502, 503, 504, 399 -> true
            else -> false
        }
        reportFailure(request, "rsp code $code", !isAlarmCallErr)
    }

    private fun reportFailure(request: Request, exceptionName: String, ignoreFailCount: Boolean) {
        val connectionQuality = center?.getComponent(ConnectionQuality::class.java)
        // The target IP comes from the RequestAttachInfo tag that is attached to the request, and
        // is absent when no such tag was set.
        val attachInfo = request.tag(RequestAttachInfo::class.java)
        val failureReporter = center?.getComponent(ConnectionFailureReporter::class.java)
        // Both components are looked up on every call, so enabling or disabling ConnectionQuality
        // takes effect for the next report.
        if (connectionQuality != null && connectionQuality.isEnabled()) {
            failureReporter?.report(request.url.host(), request.url.port(),
                    attachInfo?.targetIp.notNull(), ignoreFailCount, exceptionName)
        }
    }
}
