package com.heytap.nearx.cloudconfig.anotation

/** The config column (data1..data20) an entity field is read from. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class FieldIndex(val index: Int)
