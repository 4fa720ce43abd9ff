package com.heytap.nearx.cloudconfig.datasource

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import request.cache.Logger
import java.io.File

/**
 * The product's config directory. A database config (type 1) is the SQLite file
 * `<databases>/cloud_<productId>_<configId>_<version>`; a file config (type 2) is the folder
 * `<files>/cloud_<productId>/<configId>_<version>/` holding a TapManifest and the item files.
 * Versions are kept in the shared preferences `cloud_<productId>`.
 */
class DirConfig(private val context: Context, private val productId: String, private val logger: Logger) {
    private val prefix = "cloud_${productId}_"
    private val fileDir = File(context.filesDir, "cloud_$productId")
    private val prefs = context.getSharedPreferences("cloud_$productId", Context.MODE_PRIVATE)

    /**
     * Example: product "p", config "a", version 3 gives the database file cloud_p_a_3 or the
     * folder cloud_p/a_3.
     */
    fun configFile(configId: String, version: Int, configType: Int): File =
        if (configType == TYPE_DATABASE) context.getDatabasePath("$prefix${configId}_$version")
        else File(fileDir, "${configId}_$version")

    /** The newest version of every config in the directory. */
    fun localConfigs(): List<ConfigInfo> {
        val found = HashMap<String, ConfigInfo>()
        fun add(name: String, type: Int) {
            // The version is the text after the last underscore, so ids may contain underscores:
            // "a_b_7" gives id "a_b" and version 7.
            val cut = name.lastIndexOf('_')
            val version = name.substring(cut + 1).toIntOrNull()
            // A name with nothing before the underscore, or with a non-numeric suffix, is skipped.
            if (cut <= 0 || version == null) return
            val id = name.substring(0, cut)
            // Only the highest version per id is kept, so a database config and a file config with
            // the same id displace each other.
            if (version > (found[id]?.getVersion() ?: Int.MIN_VALUE)) found[id] = ConfigInfo(id, type, version)
        }
        // getDatabasePath(prefix) only serves to find the databases directory. Its listing is null
        // when that directory does not exist.
        context.getDatabasePath(prefix).parentFile?.listFiles()?.forEach {
            if (it.isFile && it.name.startsWith(prefix)) add(it.name.removePrefix(prefix), TYPE_DATABASE)
        }
        fileDir.listFiles()?.forEach { if (it.isDirectory) add(it.name, TYPE_FILE) }
        return found.values.sortedBy { it.getConfigId() }
    }

    fun updateConfigVersion(configId: String, version: Int) {
        // apply() writes to disk in the background, but a read made right after already sees the
        // new value.
        prefs.edit().putInt(configId, version).apply()
    }

    /**
     * -1 until a product version has been stored.
     */
    fun productVersion(): Int = prefs.getInt(KEY_PRODUCT_VERSION, -1)

    fun updateProductVersion(version: Int) {
        prefs.edit().putInt(KEY_PRODUCT_VERSION, version).apply()
    }

    /** A download would leave the file here; there is no config server, so nothing arrives. */
    fun saveConfigFileFromServer(configId: String, configType: Int, file: File) {
        logger.warn("DirConfig", "no config server: $configId (type $configType) is not downloaded to $file")
    }

    companion object {
        const val TYPE_DATABASE = 1
        const val TYPE_FILE = 2
        private const val KEY_PRODUCT_VERSION = "product_version"
    }
}
