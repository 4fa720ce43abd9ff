/*
 * Loads the configs found in the product's config directory as soon as the controller is built,
 * and keeps one provider and one trace per config id. App code reads configs through dynamic
 * proxies of config service interfaces. The first call to each Method is parsed into a call
 * adapter and MethodParams (config code plus one handler slot per parameter), and that pair is
 * cached for later calls. queryConfig picks a config's provider and converts database rows into
 * the requested entity type. checkUpdate and the ConfigCallback methods go through applyConfig,
 * which creates a provider the first time an id appears and afterwards points that same provider
 * at each new version and path.
 */
package com.heytap.nearx.cloudconfig

import android.content.Context
import android.net.ConnectivityManager
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.api.ConfigCodeProvider
import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.api.ConfigTraceUtils
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.api.Convertible
import com.heytap.nearx.cloudconfig.api.ErrorHandler
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.heytap.nearx.cloudconfig.bean.BuildInfo
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.datasource.ConfigCallback
import com.heytap.nearx.cloudconfig.datasource.DirConfig
import com.heytap.nearx.cloudconfig.dynamicarea.ConfigTracer
import com.heytap.nearx.cloudconfig.dynamicarea.CountryCodeParamHandler
import com.heytap.nearx.cloudconfig.dynamicarea.DynamicAreaAdapter
import com.heytap.nearx.cloudconfig.dynamicarea.EntityConverter
import com.heytap.nearx.cloudconfig.dynamicarea.EntityDbProvider
import com.heytap.nearx.cloudconfig.dynamicarea.FileService
import com.heytap.nearx.cloudconfig.dynamicarea.LocalConfigProvider
import com.heytap.nearx.cloudconfig.dynamicarea.ObservableCallAdapter
import com.heytap.nearx.cloudconfig.param.ParamHandler
import com.heytap.nearx.net.IRequestDelegate
import logging.LogLevel
import request.cache.Logger
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

/**
 * The cloud-config controller. Configs are the files in the product's config directory
 * (DirConfig): a SQLite file per database config, a folder with a TapManifest per file config.
 * They are traced through ConfigTracer and read through the service proxies that [create] makes.
 */
class CloudConfigCtrl private constructor(
    private val context: Context,
    private val productId: String,
    private val countryOverride: String,
    private val logger: Logger,
    private val configProvider: ConfigCodeProvider?,
    defaultServices: List<Class<*>>,
    private val errorReporter: ErrorHandler?
) : ConfigCallback {
    private val tag = "CloudConfig[$productId]"
    /**
     * The config directory is read only through this object, both here and in configPath.
     */
    private val dirConfig = DirConfig(context, productId, logger)
    private val tracer = ConfigTracer(this, dirConfig, logger)
    private val fileService = FileService(this, logger)
    /**
     * Keyed by config id. applyConfig creates each provider once; later versions update that same
     * instance.
     */
    private val providers = ConcurrentHashMap<String, ConfigProvider<*>>()
    /**
     * Caches each parsed service method, so the annotation reflection runs once per method.
     */
    private val methods = ConcurrentHashMap<Method, Pair<CallAdapter<*, *>, MethodParams>>()

    /**
     * Becomes true only at the end of init, after every local config has been applied.
     */
    @Volatile
    private var initialized = false

    /**
     * True only while checkUpdate runs; the finally block resets it even when reading the
     * directory throws.
     */
    @Volatile
    private var updating = false

    init {
        // Services without a config code are left out of the list given to the tracer.
        tracer.onConfigBuild(defaultServices.map { configCode(it) }.filter { it.isNotEmpty() })
        val local = dirConfig.localConfigs()
        // Local configs are reported to the tracer before they are applied, so every trace exists
        // with its path set before the constructor returns and a proxy can be made.
        tracer.onCacheConfigLoaded(local)
        local.forEach { applyConfig(it) }
        initialized = true
        logger.info(tag, "configs in the config directory: $local")
    }

    /** Product id and product config version, sent as TAP-APP-CONF-VER. */
    fun productVersion(): Pair<String, Int> = Pair(productId, dirConfig.productVersion())

    /** A response announced this product config version: a newer one re-reads the configs. */
    fun notifyProductUpdated(version: Int) {
        // Only a strictly higher version is stored and triggers checkUpdate. For example, with 3
        // stored, an announced 3 or 2 does nothing.
        if (version > dirConfig.productVersion()) {
            dirConfig.updateProductVersion(version)
            checkUpdate()
        }
    }

    /** The proxy of a config service; each method reads the config of the service's config code. */
    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T =
        Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) {
                // Object methods such as toString and hashCode run on the controller itself, not
                // through an adapter.
                method.invoke(this, *(args ?: emptyArray()))
            } else {
                // Concurrent first calls may run parseMethod more than once, but the first pair
                // stored is the one kept.
                val (adapter, params) = methods.getOrPut(method) { parseMethod(service, method) }
                // The adapter gets a null cache key, and a method without parameters gets an empty
                // argument array.
                adapter.execute(null, params, (args ?: emptyArray()) as Array<Any?>)
            }
        } as T

    /** Re-reads the config directory; configs with a new version are updated. */
    fun checkUpdate() {
        updating = true
        try {
            dirConfig.localConfigs().forEach { info ->
                val id = info.getConfigId()
                // A config is re-applied when its id has no provider yet or its trace version
                // differs from the directory's. For example, trace 4 and directory 5 re-apply, and
                // so would directory 3.
                if (!providers.containsKey(id) || tracer.getOrCreateTrace(id).version != info.getVersion()) {
                    applyConfig(info)
                    // The tracer is told after applyConfig, with the path of the version read from
                    // the directory.
                    tracer.onConfigUpdated(info.getConfigType(), id, info.getVersion(), configPath(info))
                }
            }
        } finally {
            updating = false
        }
    }

    fun configTrace(configId: String): ConfigTrace = tracer.getOrCreateTrace(configId)

    fun isInitialized(): Boolean = initialized

    fun isUpdating(): Boolean = updating

    fun logger(): Logger = logger

    fun getLogger(): Logger = logger

    fun getCountryOverride(): String = countryOverride

    fun getContext(): Context = context

    /**
     * False when there is no ConnectivityManager or no active connected network.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo?.isConnected == true

    /** The rows (converted to the element type) or file results of a config. */
    internal fun queryConfig(configCode: String, params: QueryParams): List<Any?> {
        // An id with no provider gives an empty list, not an error.
        val provider = providers[configCode] ?: return emptyList()
        if (provider !is EntityDbProvider) {
            // File-config providers answer directly, with no conversion.
            return provider.queryConfigs(params)
        }
        // Uses the first factory that converts CoreEntity into the entity type at index 2 of
        // params.entityTypes, so that index must exist.
        val converter = converterFactories.firstNotNullOfOrNull {
            it.create<CoreEntity, Any>(this, CoreEntity::class.java, params.entityTypes[2])
        }
        // A query name becomes exact column conditions only when the converter implements
        // Convertible; the result is cast to a string map without a check.
        if (params.name.isNotEmpty() && converter is Convertible) {
            @Suppress("UNCHECKED_CAST")
            params.exactParams = converter.convertAny(params.name) as Map<String, String>
        }
        // A row is returned raw when there is no converter or the converter gives null.
        return provider.queryEntities(params).map { converter?.convert(it) ?: it }
    }

    override fun onNewVersion(configId: String, status: Int, newVersion: Int) {
        logger.debug(tag, "new version of $configId: $newVersion")
    }

    override fun onConfigChanged(info: ConfigInfo) {
        // A changed config takes the same path as a directory re-read.
        applyConfig(info)
    }

    override fun onError(t: Throwable) {
        // The error is dropped when the builder was given no ErrorHandler.
        errorReporter?.onError(t.message ?: t.toString(), t)
    }

    private fun configPath(info: ConfigInfo): String =
        ConfigTraceUtils.computeStatus(dirConfig, info.getConfigId(), info.getVersion(), info.getConfigType())

    /** Points the config's trace and provider at the given version, creating the provider once. */
    private fun applyConfig(info: ConfigInfo) {
        val id = info.getConfigId()
        val path = configPath(info)
        val trace = tracer.getOrCreateTrace(id)
        trace.setPath(path)
        val provider = providers[id]
        if (provider == null) {
            // The first time an id is seen, a database config gets an EntityDbProvider over its
            // trace; any other type gets a LocalConfigProvider, registered with fileService to
            // hear file changes.
            providers[id] = if (info.getConfigType() == DirConfig.TYPE_DATABASE) {
                EntityDbProvider(context, trace)
            } else {
                LocalConfigProvider(trace).also { fileService.registerProvider(it) }
            }
        } else {
            // An existing provider receives the new version and path, then a change notice that
            // passes the config id as the module name.
            provider.updateConfig(id, info.getVersion(), path)
            provider.onConfigChanged(id, info.getConfigType(), id)
        }
    }

    /**
     * Empty when no ConfigCodeProvider was set; the type half of the pair is not used here.
     */
    private fun configCode(service: Class<*>): String = configProvider?.configCode(service)?.first ?: ""

    @Suppress("UNCHECKED_CAST")
    private fun parseMethod(service: Class<*>, method: Method): Pair<CallAdapter<*, *>, MethodParams> {
        val code = configCode(service)
        // A method of a service with no config code throws IllegalArgumentException on its first
        // call.
        require(code.isNotEmpty()) { "no config code for ${service.name}" }
        val returnType = method.genericReturnType
        // Factories taking Kotlin annotations are asked first, then those taking Java annotations.
        // The first non-null adapter wins, and finding none throws.
        val adapter = callAdapterFactories.firstNotNullOfOrNull { it.get(returnType, method.annotations, this) }
            ?: javaCallAdapterFactories.firstNotNullOfOrNull {
                it.get(returnType, method.annotations as Array<java.lang.annotation.Annotation>, this)
            }
            ?: throw IllegalArgumentException("no call adapter for $returnType of ${method.name}")
        // One slot per parameter: the first annotation some handler supports decides the slot, and
        // a parameter with none stays null. For example, (String, @CountryCode String) gives
        // [null, handler].
        val handlers = method.parameterAnnotations.mapIndexed { index, annotations ->
            val javaAnnotations = annotations as Array<java.lang.annotation.Annotation>
            javaAnnotations.firstNotNullOfOrNull { annotation ->
                paramAnnotationHandlers.firstOrNull { it.isSupported(annotation) }?.create<Any>(
                    this, method, index, method.genericParameterTypes[index], javaAnnotations, annotation
                )
            }
        }.toTypedArray<ParamHandler<Any>?>()
        return Pair(adapter, MethodParams(code, handlers))
    }

    class Builder {
        private var productId = ""
        private var logLevel = LogLevel.INFO
        private var countryOverride = ""
        private var configProvider: ConfigCodeProvider? = null
        private val defaultServices = ArrayList<Class<*>>()
        private var errorReporter: ErrorHandler? = null

        fun productId(productId: String) = apply { this.productId = productId }

        /** There is no config server; the server settings are taken and not used. */
        fun serverConfig(serverConfig: DefaultServerConfig) = this

        /**
         * env, buildInfo, statisticReporter and requestDelegate take a value and keep none of it.
         */
        fun env(env: Env) = this

        fun logLevel(logLevel: LogLevel) = apply { this.logLevel = logLevel }

        fun buildInfo(buildInfo: BuildInfo) = this

        fun statisticReporter(reporter: StatisticHandler, sampleRatio: Int) = this

        fun errorReporter(reporter: ErrorHandler) = apply { errorReporter = reporter }

        fun requestDelegate(requestDelegate: IRequestDelegate) = this

        /** A country code that beats the device's region for @CountryCode parameters. */
        fun countryOverride(countryCode: String) = apply { countryOverride = countryCode }

        /** The services read from the start, and the provider that gives each its config code. */
        fun defaultConfigs(provider: ConfigCodeProvider, vararg services: Class<*>) = apply {
            configProvider = provider
            defaultServices.addAll(services)
        }

        /**
         * Each build makes a new controller, which reads the config directory right away in its
         * init block.
         */
        fun build(context: Context): CloudConfigCtrl =
            CloudConfigCtrl(
                context, productId, countryOverride, Logger(logLevel), configProvider,
                defaultServices, errorReporter
            )
    }

    /**
     * Shared by every controller; the order of each list is the order in which its factories are
     * tried.
     */
    private companion object {
        val callAdapterFactories: List<CallAdapter.Factory> = listOf(DynamicAreaAdapter.getFactory())
        val javaCallAdapterFactories = listOf(ObservableCallAdapter.factory)
        val paramAnnotationHandlers = listOf(CountryCodeParamHandler.factory)
        val converterFactories: List<Converter.Factory> =
            listOf(EntityConverter.converterFactory, EntityConverter.defaultFactory)
    }
}
