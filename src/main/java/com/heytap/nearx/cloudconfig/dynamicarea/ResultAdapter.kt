/*
 * Reduces a list of query results to the value a caller expects, filling in the query's default
 * value when the list is null or empty. The single ResultAdapters.instance exposes one shared
 * adapter, also reachable as ResultAdapter.holder. When the return type is List, the adapter
 * returns the whole list; for any other type it returns the first element.
 */
package com.heytap.nearx.cloudconfig.dynamicarea

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** 结果适配器
 * Describe : 结果适配器
 */
interface ResultAdapter {

    /**
     * Returns null when there are neither results nor a usable default.
     */
    fun  <ResultT,ReturnT> resolveResult(queryParams: QueryParams,allResult: List<ResultT>?): ReturnT?

    class ResultAdapters private constructor() {
        // Every access returns the same companion-held adapter.
        val adapter: ResultAdapter
            get() = resultAdapter

        companion object {
            val instance =
                ResultAdapters()
            private val resultAdapter: ResultAdapter =
                object : ResultAdapter {

                    // A default List is used as it is, any other non-null value becomes a
                    // one-element list, and null stays null.
                    private fun toList(defaultValue: Any?): List<*>? {
                        if (defaultValue != null) {
                            if (defaultValue is List<*>) {
                                //强转的结果
                                return defaultValue
                            }
                            return listOf(defaultValue)
                        }
                        return null
                    }

                    override fun <ResultT, ReturnT> resolveResult(queryParams: QueryParams, allResult: List<ResultT>?): ReturnT? {
                        var results = allResult
                        var finalResult: Any? = allResult
                        // Example: with an empty result and a default of "x", results becomes
                        // ["x"].
                        if ( results==null|| results.isEmpty()) {
                            results = toList(queryParams.defaultValue()) as List<ResultT>?
                            finalResult = results
                        }
                        // The check is exact class equality with java.util.List, so any other
                        // return type, including a concrete list class, takes the first-element
                        // path; ["x"] then yields "x".
                        if (List::class.java != queryParams.returnType()) {
                            finalResult = if (results == null || results.isEmpty()) {
                                null
                            } else {
                                //如果 returnT 类型不为 List 类型，则进行强转，并替换初始的结果集合
                                results[0]
                            }
                        }
                        // An unchecked cast, so a wrong ReturnT only fails where the caller uses
                        // the value.
                        return finalResult as ReturnT?;
                    }
                }
        }
    }

    companion object {
        val holder =
            ResultAdapters.instance
    }
}
