package com.heytap.nearx.cloudconfig.dynamicarea

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.QueryParams

/**
 * Runs the query of one config for a service-method call: directly, or (ConfigObservable) as an
 * Observable that re-queries whenever the config changes.
 */
abstract class AbstractConfigObservable<T>(private val cloudConfig: CloudConfig, private val configCode: String) {

    fun configCode(): String = configCode

    fun logTag(): String = "Observable[$configCode]"

    /**
     * Subclasses choose how the query runs. The plain variant built in create just returns
     * queryResult.
     */
    abstract fun <R> queryWithAdapter(queryParams: QueryParams, resultAdapter: ResultAdapter): R?

    fun <R> resolve(params: QueryParams, adapter: ResultAdapter): R? = queryWithAdapter(params, adapter)

    /** Reads the config's rows or files, converted to the element type, and lets the adapter shape them. */
    fun <R> queryResult(params: QueryParams, adapter: ResultAdapter): R? =
        adapter.resolveResult<Any?, R>(params, cloudConfig.queryConfig(configCode, params))

    companion object {
        // hasWrapper selects ConfigObservable, which re-queries on change. Otherwise every call
        // queries once, on the caller's thread.
        fun create(cloudConfig: CloudConfig, configCode: String, hasWrapper: Boolean): AbstractConfigObservable<Any> =
            if (hasWrapper) {
                ConfigObservable(cloudConfig, configCode)
            } else {
                // Each call creates a new instance, so nothing is cached between service methods.
                object : AbstractConfigObservable<Any>(cloudConfig, configCode) {
                    override fun <R> queryWithAdapter(queryParams: QueryParams, resultAdapter: ResultAdapter): R? =
                        queryResult(queryParams, resultAdapter)
                }
            }
    }
}
