/*
 * Adapts a config-interface method's return type into a call that is answered through an
 * observable built by AbstractConfigObservable. The factory looks at the raw return type to decide
 * whether the result is wrapped in Observable, and records the entity type. execute names the
 * query by cache key or method name and lets each parameter handler write its argument into the
 * QueryParams. It then hands the QueryParams to a new observable, passing this adapter along as
 * the ResultAdapter.
 */
package com.heytap.nearx.cloudconfig.dynamicarea

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.CallAdapter
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.io.IOException
import java.lang.annotation.Annotation
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class ObservableCallAdapter<T, R> protected constructor(
    private val cloudConfig: CloudConfig,
    private val returnType: Type, private val entityType: Type,
    private val hasWrapper: Boolean
) : CallAdapter<T, R>, ResultAdapter {

    companion object{
        /**
         * A non-Observable return type becomes its own entity type, with hasWrapper false. For an
         * Observable, the raw type of its first type argument is used, with hasWrapper true.
         * Example: Observable<List<Foo>> gives entityType List and hasWrapper true.
         */
        val factory= object : CallAdapter.Factory() {
            override fun get(
                returnType: Type,
                annotations: Array<Annotation>,
                cloudConfig: CloudConfig
            ): CallAdapter<*, *>? {
                val rawType = TypeUtils.getRawType(returnType)
                return if (rawType != Observable::class.java) {
                    ObservableCallAdapter<Any, Any>(
                        cloudConfig,
                        returnType,
                        rawType,
                        false
                    )
                } else {
                    // A bare Observable has no type argument to take the entity type from, so it
                    // is rejected.
                    if (returnType !is ParameterizedType) {

                        throw IllegalStateException(
                            "Observable" + " return type must be parameterized" + " as " + "Observable" + "<Foo> or " + "Observable" + "<? extends Foo>"
                        )
                    }
                    ObservableCallAdapter<Any, Any>(
                        cloudConfig,
                        returnType,
                        TypeUtils.getRawType(TypeUtils.getParameterUpperBound(0, returnType)),
                        true
                    )
                }
            }
        }
    }

    /**
     * When the entity type is List, this goes one level deeper to the element type.
     * Observable<List<Foo>> unwraps twice to Foo, and an unwrapped List<Foo> unwraps once to Foo.
     * The casts throw ClassCastException if those levels are not parameterized.
     */
    open fun getEntityType(): Type {

        return if (entityType != List::class.java)
            entityType
        else TypeUtils.getRawType(
            if (hasWrapper)
                TypeUtils.getParameterUpperBound(
                    0,
                    TypeUtils.getParameterUpperBound(
                        0,
                        returnType as ParameterizedType
                    ) as ParameterizedType
                )
            else TypeUtils.getParameterUpperBound(0, returnType as ParameterizedType)
        )
    }

    override fun <ResultT, ReturnT> resolveResult(
        queryParams: QueryParams,
        list: List<ResultT>?
    ): ReturnT? {

        // Delegates to the shared ResultAdapter.holder adapter. This adapter's types reach it only
        // through queryParams, which execute fills with entityTypes.
        return ResultAdapter.holder.adapter.resolveResult(queryParams, list)
    }

    @Throws(IOException::class)
    override fun execute(cacheKey: String?, methodParams: MethodParams, args: Array<Any?>): R? {

        var index = 0
        // A non-null cache key takes priority over the method name.
        val name = cacheKey ?: methodParams.name
        // entityTypes are kept in this order: declared return type, entity type, element type.
        // Example for Observable<List<Foo>>: the declared type, then List, then Foo.
        val queryParams = QueryParams(
            name,
            entityTypes = listOf(
                returnType,
                entityType,
                getEntityType()
            )
        )
        var value: Any?
        // Arguments are consumed only by parameters that have a handler
        methodParams.paramHandlers?.forEach { paramHandler ->
            paramHandler?.run {
                value = if (args != null) args[index++] else null
                paramHandler.applyCountryCode(queryParams, value)
            }
        }

        queryParams.addParam("config_code", queryParams.configCode)
        // A new observable is created on every call under the same name as the query, with
        // hasWrapper passed through.
        return AbstractConfigObservable.create(
                cloudConfig,
                cacheKey ?: methodParams.name,
                hasWrapper
            ).resolve(queryParams, this)
    }
}
