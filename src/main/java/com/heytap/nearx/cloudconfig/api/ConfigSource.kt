package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfig

/** Source of the config URL. */
interface ConfigSource {
    /**
     * The config URL of this source.
     */
    fun getConfigUrl(): String

    fun bindCloudConfig(cloudConfig: CloudConfig)
}
