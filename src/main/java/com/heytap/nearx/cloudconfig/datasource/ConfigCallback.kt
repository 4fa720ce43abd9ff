package com.heytap.nearx.cloudconfig.datasource

import com.heytap.nearx.cloudconfig.bean.ConfigInfo

/** How the config tracer tells the controller about new versions, changes and errors. */
interface ConfigCallback {
    /**
     * Called for one config id with its status and its newest version number.
     */
    fun onNewVersion(configId: String, status: Int, newVersion: Int)

    fun onConfigChanged(info: ConfigInfo)

    fun onError(t: Throwable)
}
