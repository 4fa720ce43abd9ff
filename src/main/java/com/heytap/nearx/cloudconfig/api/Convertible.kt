package com.heytap.nearx.cloudconfig.api

/** Converts query conditions keyed by entity field into conditions keyed by config column. */
interface Convertible {
    /**
     * The controller passes the query name and casts the result to Map<String, String>.
     */
    fun convertAny(value: Any): Any
}
