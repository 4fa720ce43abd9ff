package com.heytap.nearx.cloudconfig.bean

/** One item of a file config: its name in the TapManifest and the file that holds it. */
data class ConfigItem(val name: String? = null, val filePath: String? = null) {
    /**
     * filePath stays null for items decoded from a TapManifest.
     */
    fun name(): String? = name
}
