/*
 * Serves CoreEntity rows from a local database file whose name is taken from the last segment of
 * the trace's path. updateConfig switches to a newly delivered file that already exists, or for
 * version -1 schedules saving the file from the server, and it records the version and path on the
 * shared ConfigTrace. Each queryEntities call counts itself in activeQueries and opens the
 * database lazily when the config state is valid. It then runs an exact or fuzzy WHERE query, maps
 * the rows into CoreEntity objects, and the last query to finish closes the database, so the
 * database stays open only while at least one query is running.
 */
package com.heytap.nearx.cloudconfig.dynamicarea

import android.content.Context
import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.bean.ConfigState
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.datasource.DirConfig
import com.heytap.nearx.cloudconfig.scheduler.Schedulers
import com.heytap.nearx.cloudconfig.util.ConfigLogger
import database.DatabaseHelper
import database.DbConfig
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import query.DbQuery

internal class EntityDbProvider(private val context: Context, configTrace: ConfigTrace) :
    ConfigProvider<CoreEntity> {

    private val tag = "EntityDBProvider"
    /**
     * Has no initializer; init assigns it from the trace's path, and prepareDatabase resets it
     * from the trace's path before each open.
     */
    private var databaseName: String
    /**
     * Counts the queries currently running; the database is closed only when this count drops to
     * zero.
     */
    private val activeQueries = AtomicInteger(0)

    /**
     * The name switches only when it is non-empty, differs from the current name and the file
     * already exists in the app's database directory.
     */
    override fun updateConfig(configId: String, version: Int, path: String) {
        val tempDatabaseName = toFileName(path)
        if (tempDatabaseName.isNotEmpty() && tempDatabaseName != databaseName &&
            context.getDatabasePath(tempDatabaseName)?.exists() == true
        ) {
            databaseName = tempDatabaseName
        } else if (version == -1) {
            Schedulers.execute(Runnable {
                configTrace.getSavePath().saveConfigFileFromServer(
                    configId,
                    DirConfig.TYPE_DATABASE,
                    File(path)
                )
            })
        }
        // The trace is written only when the version or path actually changed.
        if (configTrace.version != version || configTrace.path != path) {
            configTrace.version = version
            configTrace.path = path
        }
    }

    /**
     * Volatile so that the unlocked null test in openDatabase sees a helper assigned by another
     * thread.
     */
    @Volatile
    private var database: DatabaseHelper? = null
    private val configTrace: ConfigTrace = configTrace

    init {
        databaseName = toFileName(configTrace.path)
    }

    /**
     * Keeps only the last path segment: "/data/conf/abc.db" gives "abc.db". An empty path gives
     * "", which callers treat as having no database.
     */
    private fun toFileName(path: String): String {
        return if (path.isEmpty()) {
            ""
        } else {
            File(path).name
        }
    }

    /**
     * Keys "a" and "b" with "=" give "a = ? and b = ?". Keys and values come from the same map, so
     * placeholders line up with the arguments in its iteration order. For LIKE, each value is
     * wrapped in % so it matches as a substring.
     */
    private fun buildWhereClause(comparisonOperator: String, queryParams: Map<String, String>): DbQuery {
        val whereClause = queryParams.keys.joinToString(separator = " $comparisonOperator ? and ") {
            "$it"
        } + " $comparisonOperator ?"
        return if (comparisonOperator == "LIKE") {
            val whereArgs = queryParams.values.map { "%$it%" }.toTypedArray()
            DbQuery(
                selection = whereClause,
                selectionArgs = whereArgs
            )
        } else {
            val whereArgs = queryParams.values.toTypedArray()
            DbQuery(
                selection = whereClause,
                selectionArgs = whereArgs
            )
        }
    }

    /**
     * Exact parameters take precedence and fuzzy ones are used only when the exact set is null or
     * empty. When both are empty, a DbQuery with default arguments is returned.
     */
    private fun buildQuery(queryParams: QueryParams): DbQuery {
        val exactParams = queryParams.exactParams
        if (exactParams.isNullOrEmpty()) {
            val fuzzyParams = queryParams.fuzzyParams
            if (fuzzyParams.isNullOrEmpty()) {
                return DbQuery()
            }
            return buildWhereClause("LIKE", fuzzyParams)
        }
        return buildWhereClause("=", exactParams)
    }

    /**
     * Called only from queryEntities while it holds the lock on this object. The database opens
     * only when the file name is non-empty and the path is null or already exists.
     */
    private fun prepareDatabase() {
        // 如果数据库未打开，并且状态有效，则打开数据库
        if (database == null && ConfigState.isValid(configTrace.state)) {
            val tempDatabaseName = toFileName(configTrace.path)
            databaseName = tempDatabaseName
            if (tempDatabaseName.isNotEmpty()) {
                val databasePath = context.getDatabasePath(databaseName)
                if (databasePath == null || databasePath.exists()) {
                    // 打开数据库
                    openDatabase()
                }
            }
        }
    }

    /**
     * An invalid config state returns an empty list without touching the database. Any exception
     * is logged and also yields an empty list.
     */
    override fun queryEntities(queryParams: QueryParams): List<CoreEntity> {
        return if (!ConfigState.isValid(configTrace.state)) {
            emptyList()
        } else {
            var entityList: List<CoreEntity> = emptyList()
            try {
                // The counter is raised before opening so that concurrent queries keep the shared
                // database open; both happen under the lock the closing check takes.
                synchronized(this) {
                    activeQueries.incrementAndGet()
                    // 准备数据库
                    prepareDatabase()
                }
                // 查询数据
                val data = this.database?.query(buildQuery(queryParams), CoreEntity::class.java)

                if (!data.isNullOrEmpty()) {
                    // A NULL cell reads as an empty string, so the row still converts.
                    data.forEach { row -> (1..20).forEach { if (row.getAsString("data$it") == null) row.put("data$it", "") } }
                    entityList = data.mapTo(ArrayList(data.size)) {
                        CoreEntity(
                            0,
                            it.getAsString("data1"),
                            it.getAsString("data2"),
                            it.getAsString("data3"),
                            it.getAsString("data4"),
                            it.getAsString("data5"),
                            it.getAsString("data6"),
                            it.getAsString("data7"),
                            it.getAsString("data8"),
                            it.getAsString("data9"),
                            it.getAsString("data10"),
                            it.getAsString("data11"),
                            it.getAsString("data12"),
                            it.getAsString("data13"),
                            it.getAsString("data14"),
                            it.getAsString("data15"),
                            it.getAsString("data16"),
                            it.getAsString("data17"),
                            it.getAsString("data18"),
                            it.getAsString("data19"),
                            it.getAsString("data20")
                        )
                    }
                }
            } catch (e: Exception) {
                ConfigLogger.error(tag, "queryEntities error ,message : ${e.message}")
            } finally {
                // The decrement and the zero check share one lock with the increment, so no new
                // query can slip in between the check and the close.
                synchronized(this) {
                    activeQueries.decrementAndGet()
                    if (activeQueries.get() <= 0) {
                        closeDatabase()
                    }
                }
            }
            entityList
        }
    }

    /**
     * Double-checked creation, re-entered here with the lock on this object already held from
     * prepareDatabase.
     */
    private fun openDatabase() {
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    // 创建DatabaseHelper对象
                    database = DatabaseHelper(
                        context,
                        DbConfig(
                            dbName = databaseName,
                            dbVersion = 1,
                            dbTableClasses = arrayOf(
                                CoreEntity::class.java
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Clearing the reference lets the next query reopen the database, possibly under a new name.
     */
    private fun closeDatabase() {
        database?.close()
        database = null
    }
}
