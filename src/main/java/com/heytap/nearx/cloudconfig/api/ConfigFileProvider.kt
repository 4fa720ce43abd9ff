package com.heytap.nearx.cloudconfig.api

/** Takes the providers of file configs, to be told when their files change. */
interface ConfigFileProvider {
    /**
     * Called once, when a file config's provider is created.
     */
    fun registerProvider(provider: ConfigProvider<*>)
}
