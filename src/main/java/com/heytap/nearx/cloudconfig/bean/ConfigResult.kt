package com.heytap.nearx.cloudconfig.bean

import java.io.StringReader
import java.util.Properties

/**
 * A file config as read from its directory. resultType 0: read from the directory; 1 and 2: a
 * default result given for the trace state.
 */
data class ConfigResult(
    val configId: String? = null,
    val version: Int = -1,
    val items: List<ConfigItem> = emptyList(),
    val extra: String? = null,
    val cached: Boolean = false,
    val resultType: Int = 0
) {
    fun items(): List<ConfigItem> = items

    companion object {
        /**
         * Decodes a TapManifest: `key=value` lines with `configId`, `version`, `items` (item names,
         * comma separated) and an optional `extra`.
         */
        fun decode(bytes: ByteArray): ConfigResult {
            // Read in Properties format as UTF-8, so # comments and backslash escapes apply.
            val manifest = Properties().apply { load(StringReader(String(bytes, Charsets.UTF_8))) }
            // e.g. "items=a, b,,c" gives items a, b and c; blanks are dropped.
            val items = manifest.getProperty("items", "").split(',')
                .map { it.trim() }.filter { it.isNotEmpty() }.map { ConfigItem(it) }
            // A missing or non-numeric version becomes -1, and configId stays null when absent.
            return ConfigResult(
                manifest.getProperty("configId"),
                manifest.getProperty("version")?.trim()?.toIntOrNull() ?: -1,
                items,
                manifest.getProperty("extra")
            )
        }
    }
}
