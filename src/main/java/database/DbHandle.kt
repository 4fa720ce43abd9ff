package database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Writes entities in the transaction given to DbVerifier.verify. The table of an entity class is
 * its simple name; its columns are its String, number and Boolean fields (other fields, such as
 * lists or addresses, are not stored).
 */
class DbHandle(private val db: SQLiteDatabase) {

    /**
     * The wrapped value is the SQLiteDatabase conflict constant that is passed to
     * insertWithOnConflict.
     */
    enum class ConflictAlgorithm(val value: Int) {
        TYPE_INSERT_REPLACE_ON_CONFLICT(SQLiteDatabase.CONFLICT_REPLACE)
    }

    // An empty where deletes every row.
    fun delete(where: String, clazz: Class<*>): Int =
        db.delete(tableName(clazz), where.ifEmpty { null }, null)

    // Row ids in list order; -1 for a row that failed.
    fun insert(list: List<Any>, algorithm: ConflictAlgorithm): List<Long> =
        list.map { db.insertWithOnConflict(tableName(it.javaClass), null, toValues(it), algorithm.value) }

    /**
     * An empty where updates every row. The keys of values must be column names.
     */
    fun update(values: ContentValues, where: String, clazz: Class<*>): Int =
        db.update(tableName(clazz), values, where.ifEmpty { null }, null)

    companion object {

        // Two entity classes with the same simple name in different packages share one table, and
        // renaming a class changes its table.
        fun tableName(clazz: Class<*>): String = clazz.simpleName

        // Only these types become columns. Boolean is stored as INTEGER 1 or 0, and any type not
        // listed is skipped.
        private fun sqlType(type: Class<*>): String? = when (type) {
            String::class.java -> "TEXT"
            Int::class.java, Int::class.javaObjectType, Long::class.java, Long::class.javaObjectType,
            Short::class.java, Short::class.javaObjectType,
            Boolean::class.java, Boolean::class.javaObjectType -> "INTEGER"
            Float::class.java, Float::class.javaObjectType, Double::class.java, Double::class.javaObjectType -> "REAL"
            else -> null
        }

        // Only the class's own fields count, not inherited ones. Column order follows
        // declaredFields, whose order the JVM does not fix.
        private fun columns(clazz: Class<*>): List<Pair<Field, String>> =
            clazz.declaredFields.filter {
                !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && sqlType(it.type) != null
            }.map {
                // This lets private fields be read and set through reflection.
                it.isAccessible = true
                it to (it.getAnnotation(Column::class.java)?.name ?: it.name)
            }

        // Example: class Host(val name: String = "", val ttl: Int = 0) gives "CREATE TABLE IF NOT
        // EXISTS Host (name TEXT, ttl INTEGER)". No key or constraint is declared.
        fun createSql(clazz: Class<*>): String =
            columns(clazz).joinToString(prefix = "CREATE TABLE IF NOT EXISTS ${tableName(clazz)} (", postfix = ")") {
                "${it.second} ${sqlType(it.first.type)}"
            }

        fun toValues(entity: Any): ContentValues = ContentValues().apply {
            for ((field, name) in columns(entity.javaClass)) {
                // A null field is written as NULL. Other values are stored under their boxed type.
                when (val v = field.get(entity)) {
                    null -> putNull(name)
                    is String -> put(name, v)
                    is Int -> put(name, v)
                    is Long -> put(name, v)
                    is Short -> put(name, v)
                    is Boolean -> put(name, v)
                    is Float -> put(name, v)
                    is Double -> put(name, v)
                }
            }
        }

        // Needs the no-argument constructor Kotlin makes when every constructor parameter has a
        // default; columns missing from the row keep that default.
        fun <T> toEntity(row: ContentValues, clazz: Class<T>): T {
            val entity = clazz.getDeclaredConstructor().newInstance()
            for ((field, name) in columns(clazz)) {
                if (!row.containsKey(name)) continue
                // The stored type can differ from the field's. getAs* converts where it can (a
                // Long 1 becomes Boolean true) and gives null where it cannot. The else branch is
                // only reached by Double fields.
                val value: Any? = when (field.type) {
                    String::class.java -> row.getAsString(name)
                    Int::class.java, Int::class.javaObjectType -> row.getAsInteger(name)
                    Long::class.java, Long::class.javaObjectType -> row.getAsLong(name)
                    Short::class.java, Short::class.javaObjectType -> row.getAsShort(name)
                    Boolean::class.java, Boolean::class.javaObjectType -> row.getAsBoolean(name)
                    Float::class.java, Float::class.javaObjectType -> row.getAsFloat(name)
                    else -> row.getAsDouble(name)
                }
                // A NULL cell cannot go into a primitive field, which then keeps its default.
                if (value != null || !field.type.isPrimitive) field.set(entity, value)
            }
            return entity
        }
    }
}
