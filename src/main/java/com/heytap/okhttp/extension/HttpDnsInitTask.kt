/*
 * Background startup task for HTTP DNS that createHeyCenter submits to its executor, so that this
 * work stays off the thread building the center.
 */
package com.heytap.okhttp.extension

import android.content.SharedPreferences
import apptrace.TraceInterceptor
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import app.httpdns.HttpDnsDao
import app.httpdns.HttpDnsService
import request.cache.Logger
import startup.StartupHelper
import java.util.concurrent.ExecutorService

/**
 * Background startup work for HTTP DNS; only dnsService, heyConfig and logger are used in run.
 */
internal class HttpDnsInitTask(
    private val dnsService: HttpDnsService,
    private val heyConfig: HeyConfig,
    private val heyCenter: HeyCenter,
    private val dnsCacheDb: HttpDnsDao,
    private val preferences: SharedPreferences,
    private val traceInterceptor: TraceInterceptor?,
    private val executor: ExecutorService,
    private val logger: Logger
) : Runnable {

    /**
     * StartupHelper.prepare runs with the app context before the DNS service's cache is reset, so
     * the reset always happens after that preparation.
     */
    override fun run() {
        StartupHelper.prepare(heyConfig.context, logger)
        dnsService.resetCache()
    }
}
