package com.heytap.nearx.cloudconfig.a

/** Maps a config service class to its config code and config type (-1: not fixed). */
interface f_2 {
    fun a(service: Class<*>): Pair<String, Int>
}
