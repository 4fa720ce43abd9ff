/*
 * Builds and wires a HeyCenter from a HeyConfig for an OkHttp client builder. It registers shared
 * services and per-center components, then adds optional statistics, the IPv6 plugin, the app
 * trace interceptor, HTTP DNS and QUIC, and hands slower startup work to a background executor.
 * initCloudConfig separately builds the cloud configuration controller and attaches its header
 * hooks to the center. Its builder helper needs the IRequestHandler service that createHeyCenter
 * registers, so createHeyCenter must run first.
 */
package com.heytap.okhttp.extension

import android.content.Context
import apptrace.TraceInterceptor
import cloud.CloudConfigService
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.DefaultServerConfig
import com.heytap.nearx.cloudconfig.Env
import com.heytap.nearx.cloudconfig.bean.BuildInfo
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.trace.AppTraceInterceptor
import com.heytap.nearx.okhttp.trace.TraceConfigService
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.pending.init.PendingInit
import com.heytap.nearx.tap.AppTraceHelper
import com.heytap.nearx.tap.HttpServiceImpl
import com.heytap.nearx.tap.QuicEngine
import com.heytap.nearx.tap.RequestHandlerImpl
import com.heytap.nearx.tap.TapConfigService
import com.heytap.nearx.tap.TapStrategyService
import com.heytap.nearx.tap.Version
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import device.AppPackageInfo
import device.PrefsHelper
import device.ServiceIdentity
import env.ApiEnv
import env.AppEnvironment
import env.EnvUtils
import env.HttpDnsConfig
import extdns.ExtDnsConf
import app.httpdns.HttpDnsDao
import app.httpdns.HttpDnsService
import iinterface.IApkInfo
import iinterface.IDeviceIdentity
import iinterface.IDnsReporter
import iinterface.IHttpService
import iinterface.IRequestHandler
import iinterface.UnexpectedCallbacks
import iinterface.UserAgentHelper
import dornetec.DorneTecPlugin
import logging.LogLevel
import request.cache.Logger
import util.StringHelper
import java.util.concurrent.ExecutorService

object HeyInitializer {

    internal val GSLB = "GSLB"
    internal val RETRY_URL = "RetryUrl"
    private val HTTPDNS = "Httpdns"

    /**
     * Returns null and attaches no header hooks when the cloud product id is blank, for example
     * empty or only spaces.
     */
    internal fun initCloudConfig(center: HeyCenter, config: HeyConfig): CloudConfigCtrl? {
        var cloudConfig: CloudConfigCtrl? = null
        val iPv6Config = config.iPv6Config
        val appTraceConfig = config.appTraceConfig
        val statConfig = config.statConfig
        val env = config.apiEnv
        val productId: String = config.cloudProductId
        val region = config.cloudRegion
        val level = config.logLevel
        val channelId = config.channelId
        val builderNum = config.builderNum
        val context: Context = center.context
        if (!productId.isBlank()) {
            val builder = createCloudConfigBuilder(productId, region, env, channelId, builderNum, level, center, statConfig)
            // The defaults provider seeds the listed config services from the local IPv6 and app
            // trace settings.
            builder.defaultConfigs(
                ServiceConfigProvider(iPv6Config, appTraceConfig),
                CloudConfigService::class.java,
                TraceConfigService::class.java,
                TapConfigService::class.java,
                TapStrategyService::class.java
            )
            cloudConfig = builder.build(context)
        }
        if (cloudConfig != null) {
            // Both hooks are backed by the same controller: the listener is added among response
            // header interceptors and the provider among request header handles.
            center.addResponseHeaderInterceptors(HeaderConfigListener(cloudConfig, center, productId))
            center.addRequestHeaderHandle(ConfigHeaderProvider(cloudConfig))
        }
        return cloudConfig
    }

    /**
     * Returns null without touching the builder when config is null; a non-null config without a
     * context fails fast with IllegalArgumentException.
     */
    fun createHeyCenter(builder: OkHttpClient.Builder, config: HeyConfig?): HeyCenter? {
        var heyCenter: HeyCenter? = null
        if (config != null) {
            if (config.context == null) {
                throw IllegalArgumentException("ensure you have set correct application Context !!")
            }
            val level: LogLevel = config.logLevel
            val logger = Logger(level)
            heyCenter = HeyCenter(config.context!!, logger)
            logger.info("Nimbus init", "config is $config")
            // These go through the static HeyCenter.addService, while device identity and the
            // later parts are registered as components on this center instance.
            HeyCenter.addService(IHttpService::class.java, HttpServiceImpl())
            HeyCenter.addService(IRequestHandler::class.java, RequestHandlerImpl(null))
            HeyCenter.addService(IApkInfo::class.java, AppPackageInfo(config.context, logger))
            val identity = ServiceIdentity(config.context, logger, StringHelper.toNonNull(config.heyTapId), config.allUseGlsbKey)
            heyCenter.regComponent(IDeviceIdentity::class.java, identity)
            // The suffix is empty when appId is empty, otherwise it is prefixed by an underscore,
            // so appId "42" gives "_42". It is passed to HttpDnsDao.obtain with the prefs helper's
            // db name.
            val suffix = if (config.appId.isEmpty()) {
                config.appId
            } else {
                "_${config.appId}"
            }
            val prefsHelper = PrefsHelper(config.context, logger, config.appId)
            val sp = config.context
                .getSharedPreferences(prefsHelper.prefsName(), Context.MODE_PRIVATE)
            val dao = HttpDnsDao.obtain(config.context, heyCenter.logger, prefsHelper.dbName(), suffix)
            // HttpStatHelper is registered only when statistics are enabled;
            // HeyEventListenerFactory.create looks it up and otherwise passes null to its
            // listeners.
            if (config.statConfig.getEnable()) {
                heyCenter.regComponent(
                    HttpStatHelper::class.java,
                    HttpStatHelper(heyCenter, config.statConfig, sp, identity)
                )
            }
            // The same executor runs both startup tasks below and is also handed to the DNS
            // service.
            val exc: ExecutorService = config.threadPool ?: HeyCenter.getIOExcPool()
            // The plugin is created even when it is not installed, because ConfigInitTask receives
            // it either way.
            val dorneTec = DorneTecPlugin.createPlugin()
            if (config.iPv6Config.getUseIpv6Switcher()) {
                dorneTec.install(heyCenter)
            }
            // Stays null when app trace is off; the DNS service and its init task accept it as
            // nullable.
            var traceInterceptor: TraceInterceptor? = null
            if (config.appTraceConfig.isEnabled()) {
                traceInterceptor = TraceInterceptor(
                    AppTraceHelper.create(config.cloudProductId, logger)
                )
                // Removing earlier AppTraceInterceptor instances through the iterator leaves
                // exactly one when the same builder is set up again, and avoids changing the list
                // while looping over it.
                val iterator = builder.interceptors().iterator()
                while (iterator.hasNext()) {
                    val interceptor = iterator.next()
                    if (interceptor is AppTraceInterceptor) {
                        iterator.remove()
                    }
                }
                builder.addInterceptor(AppTraceInterceptor(logger, traceInterceptor))
            }
            val httpDnsConfig: HttpDnsConfig = config.httpDnsConfig
            // Either the HTTP DNS switch or the external DNS switch turns on this block.
            if (httpDnsConfig.isEnabled() || config.extDnsConf.isEnabled()) {
                val environment = AppEnvironment(config.apiEnv, httpDnsConfig.region(), httpDnsConfig.serverUrl)
                val extDnsConf: ExtDnsConf = config.extDnsConf
                val service = HttpDnsService(
                    heyCenter,
                    environment,
                    httpDnsConfig,
                    extDnsConf,
                    dao,
                    sp,
                    traceInterceptor,
                    exc
                )
                // The cache reset runs off the calling thread. The service is registered as
                // IDnsReporter right away without waiting for it, and this is the reporter that
                // HeyDnsStub.reportRoute uses.
                exc.execute(
                    HttpDnsInitTask(
                        service,
                        config,
                        heyCenter,
                        dao,
                        sp,
                        traceInterceptor,
                        exc,
                        logger
                    )
                )
                heyCenter.regComponent(IDnsReporter::class.java, service)
            }
            if (config.enableQuic) {
                // Any Throwable from creating QuicEngine is logged as a warning; no QuicEngine
                // component is registered and the rest of setup continues.
                try {
                    heyCenter.regComponent(QuicEngine::class.java, QuicEngine())
                } catch (t: Throwable) {
                    logger.warn("Nimbus init", StringHelper.toNonNull(t.message))
                }
            }
            exc.execute(ConfigInitTask(config, heyCenter, dorneTec, logger))
            val defUserAgent = config.defUserAgent
            // A null or empty configured user agent falls back to Version.userAgent().
            UserAgentHelper.setDefaultUserAgent(
                heyCenter, if (defUserAgent.isNullOrEmpty()) Version.userAgent() else defUserAgent
            )
            val unexpectedCallback = config.unexpectedCallback
            if (unexpectedCallback != null) {
                UnexpectedCallbacks.register(heyCenter, unexpectedCallback)
            }
            // PendingInit runs only when it reports pending work, as the final step after all
            // registrations.
            if (PendingInit.isPending()) {
                PendingInit.run()
            }
        }
        return heyCenter
    }

    private fun createCloudConfigBuilder(
        productId: String,
        cloudRegion: String,
        apiEnv: ApiEnv,
        channelId: String,
        builderNum: String,
        logLevel: LogLevel,
        heyCenter: HeyCenter,
        statConfig: HttpStatConfig
    ): CloudConfigCtrl.Builder {
        // The cast expects the IRequestHandler service added in createHeyCenter to be present.
        val requestDelegate = RequestDelegate(HeyCenter.getService(IRequestHandler::class.java) as IRequestHandler)
        // Test API environments map to Env.TEST and all others to Env.RELEASE; statistics are
        // reported at the stat config's sample ratio.
        return CloudConfigCtrl.Builder()
            .productId(productId)
            .serverConfig(DefaultServerConfig())
            .env(if (EnvUtils.isTest(apiEnv)) Env.TEST else Env.RELEASE)
            .logLevel(logLevel)
            .buildInfo(BuildInfo(channelId, builderNum, cloudRegion))
            .statisticReporter(StatisticEventReporter(statConfig), statConfig.getSampleRatio())
            .errorReporter(ErrorReporter(heyCenter))
            .requestDelegate(requestDelegate)
    }
}
