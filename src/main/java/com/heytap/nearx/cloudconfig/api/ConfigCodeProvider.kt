package com.heytap.nearx.cloudconfig.api

/** Maps a config service class to its config code and config type (-1: not fixed). */
interface ConfigCodeProvider {
    /**
     * first is the config code; an empty one leaves the service out.
     */
    fun configCode(service: Class<*>): Pair<String, Int>
}
