package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Reads one config: entity rows (database configs) or config results (file configs). */
interface ConfigProvider<T> {
    /**
     * Both queries default to empty, so a provider overrides only the one it serves.
     */
    fun queryEntities(queryParams: QueryParams): List<T> = emptyList()

    fun queryConfigs(queryParams: QueryParams): List<T> = emptyList()

    fun updateConfig(configId: String, version: Int, path: String) {}

    fun onConfigChanged(configId: String, configType: Int, moduleName: String) {}
}
