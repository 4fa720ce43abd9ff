package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.bean.ConfigInfo

/** The steps a config goes through, from build and local load to version check and update. */
interface ConfigStateListener {
    /**
     * Every step defaults to doing nothing, so a listener overrides only the steps it needs. The
     * controller reports the build, cache-load and update steps.
     */
    fun onConfigBuild(nameSpaceList: List<String>) {}
    fun onHardCodeLoaded(copyResultList: List<ConfigInfo>) {}
    fun onCacheConfigLoaded(copyResultList: List<ConfigInfo>) {}
    fun onConfigVersionChecking(configId: String) {}
    fun onConfigNewVersion(configType: Int, configId: String, newVersion: Int) {}
    fun onConfigLoading(status: Int, configId: String, nextStep: Int) {}
    fun onConfigUpdated(configType: Int, id: String, version: Int, entry: String) {}
    /**
     * throwable may be null.
     */
    fun onConfigLoadFailed(status: Int, configId: String, errorCode: Int, throwable: Throwable?) {}
    fun onNetworkChanged(networkType: String) {}
}
