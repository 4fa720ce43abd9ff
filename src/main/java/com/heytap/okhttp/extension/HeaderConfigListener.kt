/*
 * Reads the TAP-APP-CONF-VER response header, the same header ConfigHeaderProvider sends. When the
 * header names this listener's product, it hands the reported version to the cloud config.
 */
package com.heytap.okhttp.extension

import app.function.Function1
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import contract.HeaderListener
import util.StringHelper

class HeaderConfigListener(
    private val cloudConfig: CloudConfigCtrl,
    private val center: HeyCenter,
    private val productId: String
) : HeaderListener {
    override fun handleResponseHeaders(url: String, headerGet: Function1<String, String?>) {
        // The value is split on ':'. For "abc:12" the id is abc and the version is 12, and any
        // extra parts are ignored. Values with fewer than two parts, or with another product id,
        // are skipped.
        headerGet.invoke("TAP-APP-CONF-VER")?.split(":")?.let { split ->
            if (split.size >= 2) {
                val productId = split[0]
                val cfgValue = StringHelper.intValue(split[1].toIntOrNull())
                if(productId == this.productId){
                    cloudConfig.notifyProductUpdated(cfgValue)
                }
            }
        }
    }
}
