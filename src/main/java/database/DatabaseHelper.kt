package database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import query.DbQuery

/**
 * SQLite file named by the config, with one table per entity class it lists (see DbHandle).
 * Rows come back untyped, one ContentValues per row.
 */
class DatabaseHelper(context: Context, private val config: DbConfig) :
    SQLiteOpenHelper(context, config.dbName, null, config.dbVersion) {

    override fun onCreate(db: SQLiteDatabase) {
        // The list may name a class twice; IF NOT EXISTS makes the second time a no-op.
        for (clazz in config.dbTableClasses) {
            db.execSQL(DbHandle.createSql(clazz))
        }
    }

    /**
     * Upgrading only creates tables that do not exist yet; existing tables and their rows are left
     * as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * An empty selection or argument list is passed as null, which selects every row. use closes
     * the cursor even if reading throws.
     */
    fun query(query: DbQuery, clazz: Class<*>): List<ContentValues>? {
        readableDatabase.query(
            DbHandle.tableName(clazz), null,
            query.selection.ifEmpty { null },
            if (query.selectionArgs.isEmpty()) null else query.selectionArgs,
            null, null, null
        ).use { cursor ->
            val rows = ArrayList<ContentValues>(cursor.count)
            while (cursor.moveToNext()) {
                rows.add(ContentValues().apply {
                    for (i in 0 until cursor.columnCount) {
                        val name = cursor.getColumnName(i)
                        // Each cell keeps the storage type it has in this row, not the type the
                        // entity field declares; DbHandle.toEntity converts.
                        when (cursor.getType(i)) {
                            Cursor.FIELD_TYPE_INTEGER -> put(name, cursor.getLong(i))
                            Cursor.FIELD_TYPE_FLOAT -> put(name, cursor.getDouble(i))
                            Cursor.FIELD_TYPE_STRING -> put(name, cursor.getString(i))
                            Cursor.FIELD_TYPE_BLOB -> put(name, cursor.getBlob(i))
                            else -> putNull(name)
                        }
                    }
                })
            }
            return rows
        }
    }

    // Runs the verifier in one transaction, committed only when it returns true; exceptions roll
    // back and reach the caller.
    fun transaction(verifier: DbVerifier) {
        // Opening the writable database may first create or upgrade the file.
        val db = writableDatabase
        db.beginTransaction()
        try {
            if (verifier.verify(DbHandle(db))) db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
