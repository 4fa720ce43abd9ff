package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.datasource.DirConfig

/**
 * computeStatus returns the absolute file path of a config version, not a state.
 */
object ConfigTraceUtils {
    /** The path of a config version in the product's config directory. */
    fun computeStatus(dirConfig: DirConfig, configId: String, version: Int, configType: Int): String =
        dirConfig.configFile(configId, version, configType).absolutePath
}
