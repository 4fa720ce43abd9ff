/*
 * Supplies a fixed config URL string as a ConfigSource and ignores the CloudConfig it is bound to.
 */
package com.heytap.nearx.cloudconfig.dynamicarea

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.api.ConfigSource

/** 配置链接源
 * Describe : 配置链接字符串提供器
 */
class ConfigUrlSource(private val configUrl: String) :
    ConfigSource {

    override fun getConfigUrl(): String = configUrl

    override fun bindCloudConfig(cloudConfig: CloudConfig) {
        // 暂时不处理
    }

}
