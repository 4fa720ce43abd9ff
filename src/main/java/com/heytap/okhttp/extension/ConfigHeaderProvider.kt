/*
 * Adds two headers to requests: TAP-APP-CONF-VER, built from the cloud config's product version as
 * "first:second", and GSLB-OKHTTP, carrying the OkHttp version.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.tap.Version
import contract.HeaderProvider
import util.StringHelper

class ConfigHeaderProvider(private val cloudConfig: CloudConfigCtrl) : HeaderProvider {
    override fun buildHeaders(url: String): Map<String, String> {
       val info =  cloudConfig.productVersion()
       return mutableMapOf<String, String>().apply {
            // The header value is the first and second parts of productVersion(), joined by a
            // colon and passed through StringHelper.stringValue.
            put("TAP-APP-CONF-VER", StringHelper.stringValue("${info.first}:${info.second}"))
        }.apply {
            put("GSLB-OKHTTP", Version.okhttpVersion())
        }
    }
}
