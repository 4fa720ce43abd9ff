package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.CloudConfig
import java.lang.reflect.Type

/** A call adapter whose factory is asked with the method's Java annotations. */
interface CallAdapter<T, R> : com.heytap.nearx.cloudconfig.api.CallAdapter<T, R> {
    /**
     * Unlike the api Factory, this one takes java.lang.annotation.Annotation arrays, the form Java
     * reflection gives.
     */
    abstract class Factory {
        abstract fun get(
            returnType: Type,
            annotations: Array<java.lang.annotation.Annotation>,
            cloudConfig: CloudConfig
        ): CallAdapter<*, *>?
    }
}
