package com.heytap.nearx.cloudconfig.bean

/** A config id with its type (1 database, 2 files) and version. */
data class ConfigInfo(private val configId: String, private val configType: Int, private val version: Int) {
    /**
     * Properties are private; callers read them through these getters.
     */
    fun getConfigId(): String = configId
    fun getConfigType(): Int = configType
    fun getVersion(): Int = version
}
