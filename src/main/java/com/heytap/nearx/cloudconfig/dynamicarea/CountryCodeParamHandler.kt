/*
 * Resolves a country code for a config-method parameter marked with CountryCode and writes it into
 * the query parameters. The factory checks the parameter type and builds one handler per
 * parameter, bound to the annotation's field name. On each call the handler uses the argument when
 * its string form is non-empty. Otherwise it uses a default computed once per handler, from the
 * CloudConfig override or else from system properties and the locale. The chosen code is
 * uppercased, and "OC" is mapped to "CN" before it is stored.
 */
package com.heytap.nearx.cloudconfig.dynamicarea

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.RegionKeys
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.anotation.ParamAnnotationHandler
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.device.SystemPropertyReader
import com.heytap.nearx.cloudconfig.param.ParamHandler
import com.heytap.nearx.cloudconfig.util.TypeUtils
import request.cache.Logger
import java.lang.annotation.Annotation
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.Locale

class CountryCodeParamHandler<T>(
    private val cloudConfigCtrl: CloudConfig,
    private val method: Method,
    private val paramIndex: Int,
    private val fieldName: String
) :
    ParamHandler<T>() {
    /**
     * Kotlin's lazy runs this block only on the first read of countryCode, so the system
     * properties are read at most once per handler. A non-empty override from CloudConfig skips
     * the lookup entirely.
     */
    private val lazyCountryCode: Lazy<String> = lazy {
        val countryOverride = cloudConfigCtrl.getCountryOverride()
        if (countryOverride.isEmpty()) getCountryCode(
            cloudConfigCtrl.getContext(),
            cloudConfigCtrl.getLogger()
        ) else countryOverride
    }

    companion object{
        /**
         * Claims only CountryCode annotations, so other parameter annotations fall through to
         * other handlers' factories.
         */
        val factory= object : ParamAnnotationHandler {
            override fun isSupported(annotation: Annotation): Boolean {
                return annotation is CountryCode
            }

            override fun <T : Any?> create(
                cloudConfigCtrl: CloudConfig,
                method: Method,
                parameterIndex: Int,
                type: Type,
                annotations: Array<out Annotation>,
                annotation: Annotation
            ): ParamHandler<T> {
                // Parameter types with type variables or wildcards are rejected before any handler
                // is built; the error comes from TypeUtils.parameterError.
                if (TypeUtils.hasUnresolvableType(type)) {
                    throw TypeUtils.parameterError(
                        method,
                        parameterIndex,
                        "Parameter type must not include a type variable or wildcard: %s",
                        type
                    )
                }
                if (annotation is CountryCode) {
                    return CountryCodeParamHandler<T>(
                        cloudConfigCtrl,
                        method,
                        parameterIndex,
                        annotation.fieldName
                    )
                } else {
                    throw TypeUtils.parameterError(
                        method,
                        parameterIndex,
                        "Parameter <areaHost> must not be null or empty",
                        type
                    )
                }
            }
        }
        /**
         * Returns the first non-empty value from five system properties in a fixed order. Each
         * read sits in its own try, so an exception from one source is only logged and the next
         * source is still tried. If all sources are empty or fail, it returns "". Example: with
         * the persist region empty and the user-region key holding "IN", it returns "IN" without
         * reading any later property.
         */
        fun getCountryCode(context: Context, logger: Logger?): String {
            //依次读取各地区系统属性，都为空时回退到系统语言设置中的国家
            try {
                var persistRegion = SystemPropertyReader.get("persist.sys.oplus.region", "")
                if (!persistRegion.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getOplusCountryCode【$persistRegion】 from UserRegionCode")
                    return persistRegion
                }
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost",
                        e.message ?: "getUserRegionError", e
                    )
            }
            try {
                var userRegion = SystemPropertyReader.get(RegionKeys.userRegionKey(), "")
                if (!userRegion.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getCountryCode【$userRegion】 from UserRegionCode")
                    return userRegion
                }
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost",
                        e.message ?: "getUserRegionError", e
                    )
            }
            try {
                var pipeline = SystemPropertyReader.get("ro.oplus.pipeline.region", "")
                if (!pipeline.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getPICountryCode【$pipeline】 from UserRegionCode")
                    return pipeline
                }
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost",
                        e.message ?: "getUserRegionError", e
                    )
            }

            try {
                var region = SystemPropertyReader.get(RegionKeys.trackRegionKey(), "")
                if (!region.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getCountryCode【$region】 from TrackRegionCode")
                    return region
                }
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost",
                        e.message ?: "getUserRegionError", e
                    )
            }
            try {
                var regionMark = SystemPropertyReader.get("ro.vendor.oplus.regionmark", "")
                if (!regionMark.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getCountryCode【$regionMark】 from TrackRegionCode")
                    return regionMark
                }
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost",
                        e.message ?: "getTrackRegionError", e
                    )
            }
            try {
                // The last resort is the country of the resource configuration's locale. An empty
                // country returns "" straight away without logging.
                val country = context.resources.configuration.locale.country
                if (country.isNullOrEmpty()) {
                    return ""
                }
                logger?.info("DynamicAreaHost", "==== getCountryCode【$country】 from SettingRegionCode")
                return country
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost",
                        e.message ?: "getSettingRegionError", e
                    )
            }
            return ""
        }
    }
    /**
     * Reading this getter forces the lazy lookup, so the lookup happens only when an argument is
     * null or empty.
     */
    private final val countryCode: String
        get() {
            return lazyCountryCode.value
        }

    override fun applyCountryCode(params: QueryParams, value: T?) {
        // An argument wins only if its toString() is non-empty, so null and "" both fall back to
        // the default. Example: "de" gives "DE", and "" gives the default, such as "IN".
        val countryCode = if (value != null && value.toString().isNotEmpty())
            value.toString()
        else countryCode

        val countryCodeUpper = countryCode.uppercase(Locale.ROOT)

        // The comparison runs after uppercasing, so "oc" and "Oc" also become "CN".
        val finalCountryCode = if ("OC" == countryCodeUpper) {
            "CN"
        } else {
            countryCodeUpper
        }

        // The same code is stored twice: under the annotation's field name in params.name, and as
        // the "countryCode" param. areaHost is set to the params' configCode.
        params.name.put(fieldName, finalCountryCode)
        params.addParam("countryCode", finalCountryCode)
        params.addParam("areaHost", params.configCode)
    }

}
