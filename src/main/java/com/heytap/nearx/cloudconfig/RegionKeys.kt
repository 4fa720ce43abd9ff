package com.heytap.nearx.cloudconfig

/** System-property keys of the region the user chose and of the region the device tracks. */
object RegionKeys {
    /**
     * Read as Android system properties, so the key strings must match exactly.
     */
    fun userRegionKey(): String = "persist.sys.user.region"

    fun trackRegionKey(): String = "persist.sys.track.region"
}
