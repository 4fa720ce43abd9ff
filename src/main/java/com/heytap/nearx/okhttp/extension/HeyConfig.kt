package com.heytap.nearx.okhttp.extension

import allnet.httpdns.AllnetDnsConfig
import android.content.Context
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import contract.ErrorListener
import env.ApiEnv
import env.HttpDnsConfig
import extdns.ExtDnsConf
import logging.LogLevel
import traceconfig.TraceConfigProvider
import java.util.concurrent.ExecutorService

/**
 * Configuration of the OkHttp extension, given when the client is built. Everything but
 * [context] has a default: HTTP-DNS, external DNS, stats, trace and cloud config are off.
 */
class HeyConfig(val context: Context) {
    /**
     * Release environment and warning-level logging unless the caller sets them.
     */
    var apiEnv: ApiEnv = ApiEnv.RELEASE
    var logLevel: LogLevel = LogLevel.WARN
    var appId: String = ""
    var heyTapId: String? = null
    var allUseGlsbKey: Boolean = false

    /** HTTP-DNS settings, including the server base URL. */
    var httpDnsConfig: HttpDnsConfig = HttpDnsConfig()
    var extDnsConf: ExtDnsConf = AllnetDnsConfig(false, "", "", "")
    var iPv6Config: IPv6Config = IPv6Config()
    var appTraceConfig: TraceConfigProvider = TraceConfigProvider()
    var statConfig: HttpStatConfig = HttpStatConfig()

    /** Cloud config is built only for a non-blank product id. */
    var cloudProductId: String = ""
    var cloudRegion: String = ""
    var channelId: String = ""
    var builderNum: String = ""

    /**
     * Network detection, the collector and QUIC all stay off unless set to true.
     */
    var enableNetDetect: Boolean = false
    var detectListener: DetectListener? = null
    var enableCollector: Boolean = false
    var enableQuic: Boolean = false

    /** Pool for the init tasks; the shared IO pool when null. */
    var threadPool: ExecutorService? = null
    var defUserAgent: String? = null
    var unexpectedCallback: ErrorListener? = null

    /**
     * Only the main settings are listed. heyTapId, channelId, builderNum, the listeners, the pool
     * and the user agent are left out.
     */
    override fun toString(): String =
        "HeyConfig(apiEnv=$apiEnv, logLevel=$logLevel, appId=$appId, httpDnsConfig=$httpDnsConfig, " +
            "extDnsEnabled=${extDnsConf.isEnabled()}, iPv6Config=$iPv6Config, statConfig=$statConfig, " +
            "cloudProductId=$cloudProductId, cloudRegion=$cloudRegion, enableQuic=$enableQuic)"
}
