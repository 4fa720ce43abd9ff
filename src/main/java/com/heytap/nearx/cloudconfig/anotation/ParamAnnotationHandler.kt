/*
 * Handlers are asked with isSupported first; create then builds the ParamHandler for one parameter
 * index from the method, the parameter's generic type and all of its annotations.
 */
package com.heytap.nearx.cloudconfig.anotation

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.param.ParamHandler
import java.lang.reflect.Method
import java.lang.reflect.Type

/** Creates the handler of a service-method parameter that carries a supported annotation. */
interface ParamAnnotationHandler {
    fun isSupported(annotation: java.lang.annotation.Annotation): Boolean

    fun <T> create(
        cloudConfigCtrl: CloudConfig,
        method: Method,
        parameterIndex: Int,
        type: Type,
        annotations: Array<out java.lang.annotation.Annotation>,
        annotation: java.lang.annotation.Annotation
    ): ParamHandler<T>
}
