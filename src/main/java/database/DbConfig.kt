/*
 * Bundles a database name, version, table classes and a mainIOCheck flag that defaults to false.
 */
package database

class DbConfig @JvmOverloads constructor(
    val dbName: String,
    val dbVersion: Int,
    val dbTableClasses: Array<Class<*>>,
    val mainIOCheck: Boolean = false
)
