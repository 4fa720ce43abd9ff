package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.MethodParams
import java.io.IOException
import java.lang.reflect.Type

/** Turns a config service method call into its return value R. */
interface CallAdapter<T, R> {
    /**
     * The controller's proxy passes a null cacheKey; args holds the call's arguments in order.
     */
    @Throws(IOException::class)
    fun execute(cacheKey: String?, methodParams: MethodParams, args: Array<Any?>): R?

    /** Gives the adapter for a method's return type, or null when it does not handle that type. */
    abstract class Factory {
        // Null lets the next factory try.
        abstract fun get(returnType: Type, annotations: Array<out Annotation>, cloudConfig: CloudConfig): CallAdapter<*, *>?
    }
}
