package com.heytap.nearx.cloudconfig.bean

/**
 * Config states: 1 loaded from the directory, 10 version checking, 20 new version, 40 loading,
 * 101 updated, 200 load failed, -8 updated without content, -1/-2/-3 failed defaults.
 */
object ConfigState {
    /**
     * Loaded covers 1 to 199, so 10, 20, 40 and 101 count as loaded as well.
     */
    fun isLoaded(state: Int): Boolean = state in 1..199

    fun isFailed(state: Int): Boolean = state == 200 || state < 0

    fun isUpdated(state: Int): Boolean = state == 101

    fun isValid(state: Int): Boolean = isLoaded(state)
}
