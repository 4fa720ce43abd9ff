/*
 * Runnable that sets up the cloud config once and then starts each optional feature that HeyConfig
 * enables, in a fixed order. The features are the IPv6 plugin, app tracing, network detection, the
 * retry-count and log tasks, and exception collection. Several of them register themselves in
 * HeyCenter, where other code looks them up later. For example, RetryPolicy.shouldRetryConnect
 * reads RetryCountTask from there.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.tap.AppTraceHelper
import com.heytap.nearx.tap.LogTask
import com.heytap.nearx.tap.NetworkDetectorFactory
import com.heytap.nearx.tap.RetryCountTask
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.TrackException
import dornetec.DorneTecPlugin
import request.cache.Logger

internal class ConfigInitTask(
    private val config: HeyConfig,
    private val center: HeyCenter,
    private val dorneTecPlugin: DorneTecPlugin,
    private val logger: Logger
) : Runnable {

    override fun run() {
        //创建信息服务组件
        val cloudConfig = HeyInitializer.initCloudConfig(center, config)

        if (config.iPv6Config.useIpv6Switcher) {
            dorneTecPlugin.initialize(cloudConfig!!, center, config.cloudProductId)
        }
        if (config.appTraceConfig.isEnabled()) {
            AppTraceHelper.create(config.cloudProductId, logger).bind(cloudConfig!!)
        }
        if (config.enableNetDetect) {
            try {
                // The detector is registered before the optional listener. The listener is only
                // registered when a detector was created without throwing.
                NetworkDetectorFactory.create(config.context, config.cloudProductId, cloudConfig!!).let {
                    center.regComponent(NetworkDetectorManager::class.java, it)
                    config.detectListener?.let { listener ->
                        center.regComponent(DetectListener::class.java, listener)
                    }
                }
            } catch (throwable: Throwable) {
                //忽略网络检测组件初始化失败
            }
        }
        // The retry-count and log tasks both need a non-blank product id. An id made only of
        // spaces skips both tasks.
        if (!config.cloudProductId.isBlank()) {
            val statTask = RetryCountTask.create(config.cloudProductId)
            // The stats task is registered before it gets the config, so shouldRetryConnect can
            // look it up through RetryCountTask.
            center.regComponent(RetryCountTask::class.java, statTask)
            statTask.attach(cloudConfig!!)
        }
        if (!config.cloudProductId.isBlank()) {
            val logTask = LogTask.create(config.cloudProductId)
            logTask.start(cloudConfig!!, center)
        }
        if (config.enableCollector) {
            TrackException.initExceptionProcess(
                config.context,
                HttpStatHelper.APP_CODE,
            )
        }
    }

}
