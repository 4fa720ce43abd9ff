/*
 * These helpers inspect java.lang.reflect types from service-method signatures: they reduce a type
 * to its class, read a type argument, detect type variables and wildcards, and build argument
 * errors that name the method.
 */
package com.heytap.nearx.cloudconfig.util

import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

/** Reflection helpers for service-method types. */
object TypeUtils {
    /**
     * A GenericArrayType has no class of its own, so an empty array of the component's raw type
     * supplies one; for example, List<String>[] gives List[]. A type variable falls back to
     * Object.
     */
    fun getRawType(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is GenericArrayType -> java.lang.reflect.Array.newInstance(getRawType(type.genericComponentType), 0).javaClass
        is TypeVariable<*> -> Any::class.java
        is WildcardType -> getRawType(type.upperBounds[0])
        else -> throw IllegalArgumentException("Unexpected type: $type")
    }

    /** The index-th type argument; `? extends Foo` gives Foo. */
    fun getParameterUpperBound(index: Int, type: ParameterizedType): Type {
        val types = type.actualTypeArguments
        // An index outside the arguments throws IllegalArgumentException; for example, index 1 on
        // List<String> fails.
        require(index in types.indices) { "Index $index not in range [0,${types.size}) for $type" }
        val paramType = types[index]
        return if (paramType is WildcardType) paramType.upperBounds[0] else paramType
    }

    /**
     * This is true when any nested part is a type variable or wildcard, as in List<T> or
     * Map<String, ?>. A null type also gives true through the else branch.
     */
    fun hasUnresolvableType(type: Type?): Boolean = when (type) {
        is Class<*> -> false
        is ParameterizedType -> type.actualTypeArguments.any { hasUnresolvableType(it) }
        is GenericArrayType -> hasUnresolvableType(type.genericComponentType)
        else -> true
    }

    /**
     * p is zero-based but reported one-based, so p = 0 reads "(parameter #1)".
     */
    fun parameterError(method: Method, p: Int, message: String, vararg args: Any?): RuntimeException =
        IllegalArgumentException(
            String.format(message, *args) + " (parameter #${p + 1})\n    for method " +
                method.declaringClass.simpleName + "." + method.name
        )
}
