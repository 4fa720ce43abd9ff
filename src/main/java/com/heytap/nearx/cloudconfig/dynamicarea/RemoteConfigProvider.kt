package com.heytap.nearx.cloudconfig.dynamicarea

import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.bean.ConfigResult
import java.io.File

/**
 * Provider of a file config that a download delivers. This library has no config server, so the
 * controller creates none; FileService still registers its listener with any it is given.
 */
class RemoteConfigProvider : ConfigProvider<ConfigResult> {
    /**
     * Takes a config id and its file. It stays null until a listener is set.
     */
    private var fileListener: Function2<String, File, Unit>? = null

    /**
     * Replaces any earlier listener, since only one is held.
     */
    fun setFileListener(listener: Function2<String, File, Unit>) {
        fileListener = listener
    }
}
