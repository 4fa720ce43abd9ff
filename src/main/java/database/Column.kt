package database

/**
 * Column name of an entity field when it differs from the field name.
 */
@Target(AnnotationTarget.FIELD)
annotation class Column(val name: String)
