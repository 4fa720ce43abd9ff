package com.heytap.nearx.cloudconfig.device

/** Reads Android system properties (android.os.SystemProperties is not public API). */
object SystemPropertyReader {
    /**
     * Reflection failures are thrown to the caller rather than turned into def.
     */
    fun get(key: String, def: String): String? =
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, key, def) as String?
}
