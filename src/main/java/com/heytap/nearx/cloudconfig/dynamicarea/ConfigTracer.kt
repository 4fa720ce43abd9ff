/*
 * Keeps one ConfigTrace per config id in a concurrent map and updates it as config lifecycle
 * callbacks arrive, so each trace holds the id's latest type, version, path, step and numeric
 * state. Each ConfigStateListener callback first creates or updates the trace, then forwards the
 * same event to a copy of the registered listeners, and some callbacks also report to the
 * ConfigCallback. Ids named in onConfigBuild are recorded as preloaded, and traces created later
 * copy that flag. getOrCreateTrace and getConfigIds give the rest of the program read access to
 * the traced ids.
 */
package com.heytap.nearx.cloudconfig.dynamicarea

import com.heytap.nearx.cloudconfig.api.ConfigStateListener
import com.heytap.nearx.cloudconfig.api.ConfigTraceUtils
import com.heytap.nearx.cloudconfig.datasource.ConfigCallback
import com.heytap.nearx.cloudconfig.datasource.DirConfig
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import request.cache.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * @Description 配置跟踪
 */
class ConfigTracer(
    private val callback: ConfigCallback,
    private val dirConfig: DirConfig,
    private val logger: Logger
) : ConfigStateListener {

    /**
     * Ids announced through onConfigBuild, in first-seen order. onConfigBuild locks this list for
     * its own check-then-add, while other readers take no lock.
     */
    private val preloadedIds = CopyOnWriteArrayList<String>()
    private val configMap = ConcurrentHashMap<String, ConfigTrace>()
    private val listeners = CopyOnWriteArrayList<ConfigStateListener>()


    private fun logDebug(message: String) {
        logger.debug("ConfigState", message)
    }

    private fun logWarn(message: String) {
        logger.warn("ConfigState", message)
    }

    /**
     * 获取有效的configIds
     */
    fun getConfigIds(): List<String> =
        if (configMap.isNotEmpty()) {
            // Preloaded ids come first, followed by any traced id not already among them; for
            // example, preloaded [a, b] and traced {b, c} give [a, b, c].
            preloadedIds + configMap.keys.filter { it !in preloadedIds }
        } else {
            // Returns the live preloaded list itself rather than a copy.
            preloadedIds
        }

    override fun onConfigNewVersion(
        configType: Int,
        configId: String,
        newVersion: Int
    ) {
        // This callback and the loading, checking and update callbacks create a trace for an id
        // not seen before; onConfigLoadFailed does not.
        val trace = configMap.getOrPut(configId) {
            logDebug("new Trace[$configId] is create when onConfigNewVersion....")

            ConfigTrace(dirConfig, configId)
        }
        trace.also {
            it.setConfigType(configType)
            it.setState(20)
        }
        // Listeners are told before the ConfigCallback. Each loop walks a copy, so a listener
        // added during dispatch is not called for this event.
        listeners.toList().forEach { it.onConfigNewVersion(configType, configId, newVersion) }
        callback.onNewVersion(configId, configType, newVersion)
    }

    override fun onConfigUpdated(configType: Int, id: String, version: Int, entry: String) {
        logDebug("onConfigUpdated .. [$id, $configType, $version] -> $entry")

        // An empty entry path leaves the version recorded in DirConfig unchanged.
        if (entry.isNotEmpty()) {
            dirConfig.updateConfigVersion(id, version)
        }

        if (configMap[id] == null) {
            configMap[id] = ConfigTrace(dirConfig, id)

            logDebug("new Trace[$id] is create when onConfigUpdated....")
        }

        configMap[id]?.apply {
            setConfigType(configType)
            setPath(entry)
            setVersion(version)
            // A positive version gives state 101, and zero or a negative version gives -8; for
            // example, version 0 gives -8, but the path and version are still stored.
            setState(if (version > 0) 101 else -8)
        }

        (listeners.toList()).forEach { it.onConfigUpdated(configType, id, version, entry) }
        callback.onConfigChanged(ConfigInfo(id, configType, version))
    }

    override fun onConfigLoadFailed(
        status: Int,
        configId: String,
        errorCode: Int,
        throwable: Throwable?
    ) {
        logWarn("onConfig loading failed.. [$configId, $status] -> $errorCode(message:$throwable)")
        // A failure for an id with no trace is still logged, forwarded and reported, but no trace
        // is created.
        configMap[configId]?.run {
            setCurrentStep(errorCode)
            setState(200)
        }
        (listeners.toList()).forEach {
            it.onConfigLoadFailed(status, configId, errorCode, throwable)
        }
        // When no throwable is given, the error code is wrapped in an IllegalStateException, so
        // onError always receives an exception.
        callback.onError(
            throwable ?: IllegalStateException("download failed, current step is $errorCode")
        )

    }

    override fun onConfigVersionChecking(configId: String) {
        if (configMap[configId] == null) {
            // The preloaded flag is read from preloadedIds when the trace is created; ids marked
            // preloaded later are updated in onConfigBuild.
            configMap[configId] = ConfigTrace(dirConfig, configId, isPreloaded = configId in preloadedIds)

            logDebug("new Trace[$configId] is create when onConfigVersionChecking....")
        }
        configMap[configId]?.setState(10)
        (listeners.toList()).forEach { it.onConfigVersionChecking(configId) }
    }


    override fun onConfigBuild(nameSpaceList: List<String>) {
        logDebug("onConfigBuild and preload.. $nameSpaceList")
        // An empty list is only logged, and listeners are not notified.
        if (nameSpaceList.isNotEmpty()) {
            // Holding the lock makes the membership test and the append one step, so two
            // concurrent builds cannot both add the same id.
            synchronized(preloadedIds) {
                val newIds = mutableListOf<String>()
                nameSpaceList.forEach { id ->
                    if (id !in preloadedIds) {
                        newIds += id
                    }
                }

                // Traces that already exist get their preloaded flag set here, because the flag
                // was fixed when they were created.
                newIds.forEach { id ->
                    configMap[id]?.setPreloaded(true)
                }
                preloadedIds += newIds
            }
            (listeners.toList()).forEach { it.onConfigBuild(nameSpaceList) }
        }
    }

    override fun onConfigLoading(status: Int, configId: String, nextStep: Int) {
        if (configMap[configId] == null) {
            configMap[configId] = ConfigTrace(dirConfig, configId)

            logDebug("new Trace[$configId] is create when onConfigLoading....")
        }
        (configMap[configId])?.also {
            it.setCurrentStep(nextStep)
            it.setState(40)
        }
        (listeners.toList()).forEach { it.onConfigLoading(status, configId, nextStep) }
    }

    override fun onNetworkChanged(networkType: String) {
        (listeners.toList()).forEach { it.onNetworkChanged(networkType) }
    }

    override fun onHardCodeLoaded(copyResultList: List<ConfigInfo>) {
        logDebug("on hardcoded Configs copied and preload.. $copyResultList")
        copyResultList.forEach {
            // A new trace is marked hardcoded and takes its type and version from the copied
            // ConfigInfo. An existing trace is updated in place, so its path and state are kept.
            if (configMap[it.getConfigId()] == null) {
                configMap[it.getConfigId()] = ConfigTrace(
                    dirConfig, it.getConfigId(),
                    it.getConfigType(), it.getVersion(),
                    isHardcode = true,
                    isPreloaded = it.getConfigId() in preloadedIds
                )
                logDebug("new Trace[${it.getConfigId()}] is create when onHardCodeLoaded....")
            } else {
                configMap[it.getConfigId()]!!.apply {
                    setConfigType(it.getConfigType())
                    setVersion(it.getVersion())
                    setHardcode(true)
                    setPreloaded(it.getConfigId() in preloadedIds)
                }
            }
        }
        (listeners.toList()).forEach { it.onHardCodeLoaded(copyResultList) }
    }

    override fun onCacheConfigLoaded(copyResultList: List<ConfigInfo>) {
        logDebug("onConfig cached .. $copyResultList")
        copyResultList.forEach {
            // Unlike the hardcoded path, cached versions are also written to DirConfig before the
            // trace is touched.
            dirConfig.updateConfigVersion(it.getConfigId(), it.getVersion())
            if (configMap[it.getConfigId()] == null) {
                configMap[it.getConfigId()] = ConfigTrace(
                    dirConfig, it.getConfigId(),
                    it.getConfigType(), it.getVersion(),
                    isPreloaded = it.getConfigId() in preloadedIds
                )
                logDebug("new Trace[${it.getConfigId()}] is create when onCacheConfigLoaded....")
            } else {
                configMap[it.getConfigId()]!!.apply {
                    setConfigType(it.getConfigType())
                    setVersion(it.getVersion())
                    setPreloaded(it.getConfigId() in preloadedIds)
                }
            }

            // The path is recomputed from DirConfig for the cached id, type and version, and the
            // state becomes 1 whether the trace is new or existing.
            configMap[it.getConfigId()]?.also { trace ->
                trace.setPath(
                    ConfigTraceUtils.computeStatus(trace.getDirConfig(), it.getConfigId(), it.getVersion(), it.getConfigType())
                )
                trace.setState(1)
            }
        }
        (listeners.toList()).forEach { it.onCacheConfigLoaded(copyResultList) }
    }

    fun getOrCreateTrace(configId: String): ConfigTrace {
        val trace = configMap[configId] ?: ConfigTrace(dirConfig, configId).apply {
            logDebug("new Trace[$configId] is created.")
        }
        // If another thread stored a trace first, putIfAbsent returns that one and the trace built
        // here is dropped, so every caller gets the same instance for an id.
        return configMap.putIfAbsent(configId, trace) ?: trace
    }
}
