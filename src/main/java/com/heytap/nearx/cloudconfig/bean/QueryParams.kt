package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * One query of a config. entityTypes: [0] the method's return type, [1] its raw type, [2] the
 * element type. `name` holds conditions by entity field; they become `exactParams` (by column).
 */
class QueryParams(var configCode: String, val entityTypes: List<Type> = emptyList()) {
    val name: MutableMap<String, String> = ConcurrentHashMap()
    var exactParams: Map<String, String>? = null
    var fuzzyParams: Map<String, String>? = null
    private var defaultValue: Any? = null
    private val queryFields = ConcurrentHashMap<String, Any?>()

    fun addParam(key: String, value: String?) {
        // A null value removes the key, because ConcurrentHashMap cannot hold null values.
        if (value == null) queryFields.remove(key) else queryFields[key] = value
    }

    fun getQueryFields(): Map<String, Any?> = queryFields

    fun getDefaultValue(): Any? = defaultValue

    fun defaultValue(): Any? = defaultValue

    /**
     * Index 1 is the raw type. This throws IndexOutOfBoundsException when entityTypes has fewer
     * than two entries, as the empty default does.
     */
    fun returnType(): Type = entityTypes[1]
}
