/*
 * Resolves config results for one config id, either from the trace's state code or from the local
 * config directory. queryConfigs first asks addDefaultConfig for a stand-alone result. If there is
 * none, it reads the directory: a file named TapManifest is decoded into a ConfigResult, and every
 * other file is recorded by name and absolute path. Each manifest item then gets the path of the
 * file whose name best matches the item name. A file listener receives this config id and its
 * directory when it is set while the state is loaded or failed, and again on onConfigChanged.
 */
package com.heytap.nearx.cloudconfig.dynamicarea

import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigResult
import com.heytap.nearx.cloudconfig.bean.ConfigState
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** 本地配置文件配置提供者
 * Describe : 本地配置文件提供者，用于查询本地配置目录下的配置文件
 */
class LocalConfigProvider(private val configTrace: ConfigTrace) :
    ConfigProvider<ConfigResult> {

    /**
     * Fixed at construction; onConfigChanged ignores events for any other id.
     */
    private val configId: String=configTrace.configId()

    /**
     * Re-read from the trace in onConfigChanged, so a changed path is used by later queries.
     */
    private var configDir: File =File(configTrace.configPath())

    private var fileListener: Function2<String, File, Unit>? = null


    override fun queryConfigs(queryParams: QueryParams): List<ConfigResult> {

        // Concurrent collections are used here even though they are built and filled inside this
        // single call.
        val resultList: MutableList<ConfigResult> = CopyOnWriteArrayList()
        val fileMap: MutableMap<String, String> = ConcurrentHashMap()
        val itemList: MutableList<ConfigItem> = CopyOnWriteArrayList()
        //默认的失败 直接返回给业务
        addDefaultConfig(resultList)
        // A state-based default result skips the disk entirely.
        if(resultList.isEmpty()){ //没有默认结果时，加载本地配置
            if (configDir.exists() && configDir.isDirectory) {
                configDir.listFiles()
                    ?.forEach {
                        // The name must equal TapManifest exactly. An unreadable or empty manifest
                        // is ignored and leads to the early listOf(ConfigResult()) return below.
                        if (it.name == "TapManifest") {// 对于 TapManifest 文件单独处理
                            val manifestContent = if (it.canRead()) it.readBytes() else ByteArray(0)
                            if (it.canRead() && manifestContent.isNotEmpty()) {
                                // Only resultList[0] has its items filled, so this first manifest
                                // result is the one that counts.
                                resultList.add(ConfigResult.decode(manifestContent))
                            }
                        } else {
                            //保存该文件的文件名，以及绝对路径用于业务层访问
                            fileMap[it.name] = it.absolutePath
                        }
                    }
                // Without a readable, non-empty TapManifest there is no result to fill in.
                if (resultList.isEmpty()) return listOf(ConfigResult())
                //将每个配置项单独设置 Content
                for (configItem in resultList[0].items()) {
                    //  取得文件名以配置项名称开头的文件路径作为当前配置项的 Content
                    val targetFileMap: Map<String, String> =
                        fileMap
                            .filterKeys { it.startsWith(configItem.name()!!, false) }
                    // Of several file names starting with the item name, the shortest is the
                    // item's own (e.g. "rules.json" over "rules_extra.json"); a missing file
                    // fails the whole query.
                    val targetFile =
                        targetFileMap.entries.minBy { it.key.length }.value
                    // Example: for item "ab", files "ab.png" and "abc.png" both match the
                    // case-sensitive prefix, and "ab.png" wins at 6 characters against 7.
                    itemList.add(configItem.copy(filePath = targetFile))
                }
                // 全部完成后，更新配置项
                resultList[0] =resultList[0].copy(items = itemList,cached = true,resultType = 0)
            }else{
                // A missing directory, or a path that is not a directory, gives a single default
                // ConfigResult.
                return listOf(ConfigResult())
            }
        }

        return resultList
    }

    override fun onConfigChanged(configId: String, configType: Int, moduleName: String) {

        val targetDir =
            File(configTrace.configPath())
        // A changed event for this id moves configDir to the trace's current path, but only if
        // that path exists.
        if (this.configId == configId && targetDir.exists()) {
            this.configDir=targetDir
            notifyFileListener()
        }
    }

    private fun addDefaultConfig(resultList: MutableList<ConfigResult>) {
        // Only state codes -8, -3, -2 and -1 add an entry. -8 and -1 carry the trace's version; -3
        // and -2 carry the fixed versions -2 and -3, with last arguments 1 and 2. Any other code
        // leaves the list empty.
        when (configTrace.stateCode()) {
            -8 -> {
                resultList.add(ConfigResult(configId,configTrace.configVersion(),emptyList(),null,false,1))
            }
            -3 -> {
                resultList.add(ConfigResult(configId, -2,emptyList(),null,false,1))
            }
            -2 -> {
                resultList.add(ConfigResult(configId, -3,emptyList(),
                    null,false,2))
            }
            -1 -> {
                resultList.add(ConfigResult(configId,configTrace.configVersion(),emptyList(),null,false,1))
            }
            else -> return
        }
    }

    fun setFileListener(
        listener: Function2<String, File, Unit>
    ) {
        // Setting the same listener again does nothing, so it is not pushed the directory twice.
        if (this.fileListener != listener) {
            this.fileListener = listener
            // A listener set after the config is already loaded or failed gets the current
            // directory at once.
            if (ConfigState.isLoaded(configTrace.state()) ||
                ConfigState.isFailed(configTrace.state())
            ) {
                notifyFileListener()
            }
        }
    }

    private fun notifyFileListener() {
        this.fileListener?.invoke(configId, configDir)
    }
}
