package com.heytap.nearx.cloudconfig.dynamicarea

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** 结果适配器
 * Describe : 结果适配器
 */
interface ResultAdapter {

    /**
     * The result list is returned as is when ReturnT is List, otherwise only its first element;
     * empty or null input falls back to the query's default value.
     */
    fun  <ResultT,ReturnT> resolveResult(paramsResult: QueryParams,allResult: List<ResultT>?): ReturnT?

    class ResultAdapters private constructor() {
        val adapter: ResultAdapter
            get() = resultAdapter

        companion object {
            val instance =
                ResultAdapters()
            private val resultAdapter: ResultAdapter =
                object : ResultAdapter {

                    private fun toList(paramsResult: Any?): List<*>? {
                        if (paramsResult != null) {
                            // A list default is used as the whole result set; any other non-null
                            // value becomes a one-element list.
                            if (paramsResult is List<*>) {
                                //强转的结果
                                return paramsResult
                            }
                            return listOf(paramsResult)
                        }
                        return null
                    }

                    override fun <ResultT, ReturnT> resolveResult(paramsResult: QueryParams, allResult: List<ResultT>?): ReturnT? {
                        var cloudStatus = allResult
                        var finalResult: Any? = allResult
                        if ( cloudStatus==null|| cloudStatus.isEmpty()) {
                            cloudStatus = toList(paramsResult.defaultValue()) as List<ResultT>?
                            finalResult = cloudStatus
                        }
                        // For a List return type the whole list is kept, even when empty from a
                        // non-empty default source; for other types an empty list becomes null.
                        if (List::class.java != paramsResult.returnType()) {
                            finalResult = if (cloudStatus == null || cloudStatus.isEmpty()) {
                                null
                            } else {
                                //如果 returnT 类型不为 List 类型，则进行强转，并替换初始的结果集合
                                cloudStatus[0]
                            }
                        }
                        // The cast is unchecked, so a mismatch only shows up where the caller uses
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
