/*
 * Adapts cloud-config query results whose entity is DynamicArea, filling in each area's host
 * before passing the list to ObservableCallAdapter's own result handling. The companion factory
 * decides from a method's return type whether this adapter applies and whether the result is
 * wrapped in Observable. When the query finds nothing, or an area has a country code but no host,
 * resolveHost builds a host by suffixing the first label of the configured area host with the
 * lowercase country code. It keeps that host only if a DNS lookup of it succeeds. Matched areas
 * are tagged with strategy 1 and derived ones with strategy 2.
 */
package com.heytap.nearx.cloudconfig.dynamicarea

import android.net.Uri
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.DynamicArea
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.InetAddress

/**
 * @Description 动态域名 DynamicAreas  obs 适配器
 */
internal class DynamicAreaAdapter<T, R>(
    cloudConfig: CloudConfig,
    returnType: Type,
    entityType: Type,
    hasWrapper: Boolean
) : ObservableCallAdapter<T, R>(cloudConfig, returnType, entityType, hasWrapper) {

    private val cloudConfig = cloudConfig
    private val logger = cloudConfig.getLogger()

    // 域名的正则规则
    private val urlPattern =
        Regex("((http|ftp|https):\\/\\/)?[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&:/~\\+#]*[\\w\\-\\@?^=%&/~\\+#])?")
    private val hostPattern = Regex("[0-9a-zA-Z]([-.\\\\w]*[0-9a-zA-Z])*(:(0-9)*)*")

    companion object {
        private val factory = object : CallAdapter.Factory() {
            override fun get(
                returnType: Type,
                annotations: Array<out Annotation>,
                cloudConfig: CloudConfig
            ): CallAdapter<*, *>? {
                val type = TypeUtils.getRawType(returnType)
                // Handles both a plain DynamicArea and List<DynamicArea> return types; hasWrapper is
                // false here because the return type is not wrapped in Observable.
                if (resolveEntityType(returnType, type) == DynamicArea::class.java) {
                    return DynamicAreaAdapter<Any, Any>(cloudConfig, returnType, type, false)
                }
                if (returnType is ParameterizedType) {
                    val elementType = TypeUtils.getParameterUpperBound(0, returnType)
                    val rawElementType = TypeUtils.getRawType(elementType)
                    // Observable<DynamicArea> or Observable<List<DynamicArea>> gets an adapter
                    // with hasWrapper true; any other type returns null so other factories can try.
                    if (type == Observable::class.java &&
                        resolveEntityType(elementType, rawElementType) == DynamicArea::class.java
                    ) {
                        return DynamicAreaAdapter<Any, Any>(cloudConfig, returnType, rawElementType, true)
                    }
                }
                // Returning null lets other registered factories handle the return type.
                return null
            }

            // Unwraps one level of List: for List<DynamicArea> it returns the raw element class
            // DynamicArea, and any other type is returned unchanged.
            fun resolveEntityType(returnType: Type, type: Type): Type {
                return if (type == List::class.java) {
                    TypeUtils.getRawType(TypeUtils.getParameterUpperBound(0, returnType as ParameterizedType))
                } else {
                    type
                }
            }
        }

        fun getFactory(): CallAdapter.Factory {
            return factory
        }
    }

    /**
     * Returns an empty list when there is no network, when the area host is missing or does not
     * match urlPattern, or when the derived host does not resolve. Returns null when no host can
     * be extracted, and otherwise returns one DynamicArea.
     */
    private fun resolveHost(
        configCode: String,
        countryCode: String,
        areaHost: String?,
        hostSuffix: String? = ""
    ): List<T>? {
        val log = if (!cloudConfig.isNetworkAvailable()) {
            "②>> 降级拼接域名失败，无可用网络"
        } else {
            if (areaHost.isNullOrEmpty() || !urlPattern.containsMatchIn(areaHost)) {
                "②>> 降级拼接域名失败，未知的域名: $areaHost"
            } else {
                // A scheme prefix such as "https://" is passed over, so the match starts at the host.
                val hostMatch = hostPattern.find(areaHost.substringAfter("://"), 0)
                var host = hostMatch?.groupValues?.get(0)
                if (host == null) {
                    // If the pattern finds nothing, Android's Uri parser is the fallback, and its
                    // host is null for input without a host part.
                    host = Uri.parse(areaHost).host
                }
                host?.let {
                    // 拼接域名
                    val firstLabel = it.split('.')[0]
                    // For host "conf.example.com" and country code "IN", the first label "conf"
                    // becomes "conf-in", giving "conf-in.example.com".
                    val derivedHost = it.replace(firstLabel, firstLabel + "-" + countryCode.lowercase())
                    // 判断拼接域名是否可用
                    val addresses = try {
                        // getAllByName does a blocking DNS lookup, and any exception is treated
                        // the same as a name that does not resolve.
                        InetAddress.getAllByName(derivedHost)
                    } catch (e: Exception) {
                        arrayOf<InetAddress>()
                    }
                    return if (addresses.isNotEmpty()) {
                        logDynamicArea("②>> 使用域名降级策略, 尝试拼接域名: $derivedHost", configCode)
                        listOf(
                            DynamicArea(
                                countryCode,
                                areaHost.replace(
                                    firstLabel,
                                    firstLabel + "-" + countryCode.lowercase()
                                ),
                                countryCode,
                                hostSuffix,
                                2
                            )
                        ) as List<T>
                    } else {
                        logDynamicArea("②>> 降级拼接域名失败，未知的域名: $derivedHost", configCode)
                        emptyList()
                    }
                }
                // Reached only when no host could be extracted, because a non-null host always
                // returns inside the let block.
                return null
            }
        }
        // Only the no-network and unknown-host messages reach this point; every other path has
        // already returned.
        logDynamicArea(log, configCode)
        return emptyList()
    }

    private fun logDynamicArea(message: String, tag: String) {
        logger.info("DynamicAreaHost[$tag]", message)
    }

    override fun <ResultT, ReturnT> resolveResult(
        queryParams: QueryParams,
        result: List<ResultT>?
    ): ReturnT? {
        // When the default value is a DynamicArea, its area code is the fallback country code; the
        // query field countryCode wins when present.
        val value = queryParams.getDefaultValue()
        val queryFieldsMap = queryParams.getQueryFields()
        val configCode = queryFieldsMap["config_code"]?.toString() ?: ""
        val defaultCountryCode = queryFieldsMap["countryCode"]?.toString()
        val defaultAreaHost = queryFieldsMap["areaHost"]?.toString()
        var code = ""
        var host: String? = ""
        if (value is DynamicArea) {
            code = value.getAreaCode() ?: ""
            host = value.getHost()
        }
        val resultList = if (result.isNullOrEmpty()) {
            logDynamicArea("①>> 未查询到匹配的国家码和对应域名", configCode)
            // The area host comes only from the query fields, and the country code may end up
            // empty if neither source gives one.
            resolveHost(configCode, defaultCountryCode ?: code, defaultAreaHost)
        } else {
            val list = ArrayList<Any?>(result.size)
            result.forEach {
                var item: Any? = it
                if (it is DynamicArea) {
                    it.setMatchStrategy(1)
                    // An area without a host is replaced by the first derived area, or by null
                    // when derivation yields nothing.
                    if (it.getHost().isNullOrEmpty() && it.getCountryCode().isNotEmpty()) {
                        item = resolveHost(configCode, it.getCountryCode(), defaultAreaHost, it.getHostSuffix())
                            ?.firstOrNull()
                    }
                }
                // Items that are not DynamicArea pass through unchanged, so the list keeps the
                // query result's size and order.
                list.add(item)
            }
            logDynamicArea("①>> 查询匹配的国家码和对应域名为： $result", configCode)
            list
        }
        // The parent adapter receives the patched list in place of the raw query result.
        return super.resolveResult<ResultT, ReturnT>(queryParams, resultList as List<ResultT>?)
    }
}
