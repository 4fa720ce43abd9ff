/*
 * Gives remote and local config providers a shared file listener, which caches the latest File per
 * config id. When a provider reports a File that differs from the cached one, the listener stores
 * it and pushes it to the Observable registered for that id. A repeat report of an equal File
 * changes nothing and is not logged.
 */
package com.heytap.nearx.cloudconfig.dynamicarea

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.api.ConfigFileProvider
import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.observable.Observable
import request.cache.Logger
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** 文件流服务服务端
 * Describe : 处理文件代码上的逻辑层
 */
class FileService(
    private val cloudConfig: CloudConfig,
    private val logger: Logger
) : ConfigFileProvider {

    /**
     * Keyed by config id; each Observable receives the newest File reported for that id.
     */
    private val listenerMap = ConcurrentHashMap<String, Observable<File>>()
    /**
     * Last File seen per config id, used to drop repeated reports.
     */
    private val fileCache = ConcurrentHashMap<String, File>()

    override fun registerProvider(provider: ConfigProvider<*>) {
        if (provider is RemoteConfigProvider) {
            provider.setFileListener( createFileListener())
        }
        if (provider is LocalConfigProvider) {
            provider.setFileListener(createFileListener())
        }
    }

    /**
     * Each call builds a new lambda, so two providers never share the same listener instance.
     */
    private fun createFileListener(): Function2<String, File,Unit> {
        return { configId, file ->
            val cachedFile = fileCache[configId]
            // File equality compares path names, so a provider reporting the same directory again
            // is skipped after the first time.
            if (cachedFile != file) {
                //更新最新的文件到缓存中，方便使用
                fileCache[configId] = file
                //通知该配置的文件监听者文件的变化
                val map = listenerMap
                    .filterKeys { it == configId }
                for (entry in map) {
                    entry.value.emit(file)  // 推送最新的文件
                }

                logMessage(
                    "on File configChanged: $configId -> $file .."
                )
            }
        }

    }

    private fun logMessage(message: Any, label: String = "FileService") {
        logger.info(label, message.toString())
    }

}
