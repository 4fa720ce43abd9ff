/*
 * Turns a CoreEntity row, which holds twenty string columns data1 to data20, into the requested
 * type T. For a String or primitive target only data1 is parsed; for any other class it builds an
 * instance by reflection and fills each field marked with FieldIndex from the column with the same
 * number. convertQuery does the reverse for lookups, renaming field-name keys to dataN column
 * keys. The companion factory supplies this converter whenever the input type is CoreEntity and
 * otherwise defers to the base factory.
 */
package com.heytap.nearx.cloudconfig.dynamicarea

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.api.Convertible
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.util.ConfigLogger
import java.lang.annotation.Annotation
import java.lang.reflect.Field
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

/**@Description 将CoreEntity --> 转换成自定义类型的Entity
 */
internal class EntityConverter<T : Any>(
    private val entityType: Type,
    private val annotations: Array<Annotation>,
    private val cloudConfig: CloudConfig
) : Converter<CoreEntity, T>, Convertible {

    /**
     * Parses one column string into a field's declared type, and gives null when the text is not a
     * valid number. Because X::class.java is the primitive class in Kotlin, only primitive fields
     * match the numeric and Boolean cases. Boolean is true only for "true", ignoring case, and any
     * unlisted type gives null. For example, "12" for an Int field gives 12, while "abc" gives
     * null.
     */
    private fun parseValue(value: String, valueType: Type): Any? {
        return when (valueType) {
            String::class.java -> value
            Short::class.java -> value.toShortOrNull()
            Int::class.java -> value.toIntOrNull()
            Long::class.java -> value.toLongOrNull()
            Float::class.java -> value.toFloatOrNull()
            Double::class.java -> value.toDoubleOrNull()
            Boolean::class.java -> value.toBoolean()
            else -> null
        }
    }

    /**
     * entityType must be a Class with a no-argument constructor, otherwise newInstance throws and
     * the outer catch returns null. Only the class's own declared fields are visited, not
     * inherited ones. If any single field throws, the whole entity is dropped and null is returned
     * rather than a partly filled object.
     */
    private fun convertToEntity(coreEntity: CoreEntity): T? {
        try {
            @Suppress("UNCHECKED_CAST")
            val entityClass = entityType as Class<T>
            val entity = entityClass.newInstance()
            if (entity != null) {
                for (field in entityClass.declaredFields) {
                    try {
                        val fieldIndex = field.getAnnotation(FieldIndex::class.java)
                        fieldIndex?.let {
                            // Index 1 maps to data1 through index 20 to data20; any other index
                            // yields null and the field is left untouched.
                            val parsedValue =
                                when (it.index) {
                                    1 -> parseValue(coreEntity.data1, field.type)
                                    2 -> parseValue(coreEntity.data2, field.type)
                                    3 -> parseValue(coreEntity.data3, field.type)
                                    4 -> parseValue(coreEntity.data4, field.type)
                                    5 -> parseValue(coreEntity.data5, field.type)
                                    6 -> parseValue(coreEntity.data6, field.type)
                                    7 -> parseValue(coreEntity.data7, field.type)
                                    8 -> parseValue(coreEntity.data8, field.type)
                                    9 -> parseValue(coreEntity.data9, field.type)
                                    10 -> parseValue(coreEntity.data10, field.type)
                                    11 -> parseValue(coreEntity.data11, field.type)
                                    12 -> parseValue(coreEntity.data12, field.type)
                                    13 -> parseValue(coreEntity.data13, field.type)
                                    14 -> parseValue(coreEntity.data14, field.type)
                                    15 -> parseValue(coreEntity.data15, field.type)
                                    16 -> parseValue(coreEntity.data16, field.type)
                                    17 -> parseValue(coreEntity.data17, field.type)
                                    18 -> parseValue(coreEntity.data18, field.type)
                                    19 -> parseValue(coreEntity.data19, field.type)
                                    20 -> parseValue(coreEntity.data20, field.type)
                                    else -> null
                                }
                            // A null parse result skips the assignment, so the field keeps the
                            // value set by the constructor.
                            parsedValue?.let {
                                // Needed so private fields can be written by reflection.
                                field.isAccessible = true
                                field.set(entity, it)
                            }
                        }
                    } catch (e: Exception) {
                        ConfigLogger.d("EntityConverterImpl", e.message ?: "convertToObjError", e)
                        return null
                    }
                }
            }
            return entity
        } catch (e: Exception) {
            ConfigLogger.d("EntityConverterImpl", e.message ?: "convertToObjError", e)
            return null
        }
    }

    /**
     * Convert {@code value} to type T
     *
     * @param value exclude null @NonNull
     * @return return null:转换失败
     */
    override fun convert(value: CoreEntity): T? {
        // For String or primitive targets only data1 is read: an Int target with data1 "7" gives
        // 7, and with "x" gives null. Every other type goes through reflective field filling.
        return when (entityType) {
            String::class.java -> value.data1 as T
            Short::class.java -> value.data1.toShortOrNull() as T
            Int::class.java -> value.data1.toIntOrNull() as T
            Long::class.java -> value.data1.toLongOrNull() as T
            Float::class.java -> value.data1.toFloatOrNull() as T
            Double::class.java -> value.data1.toDoubleOrNull() as T
            Boolean::class.java -> value.data1.toBoolean() as T
            else -> convertToEntity(value)
        }
    }

    /**
     * The value is cast to a Map, so passing anything that is not a Map throws ClassCastException
     * to the caller.
     */
    override fun convertAny(value: Any): Any {
        return convertQuery(value as Map<String, String>)
    }

    /**
     * Convert query
     *
     * @return
     */
    fun convertQuery(queryParams: Map<String, String>): Map<String, String> {
        // Object.isAssignableFrom is false for primitive classes, so primitive targets and String
        // return the input map unchanged. For a class target, the result keeps only keys that name
        // a declared field carrying FieldIndex, renamed to dataN. For example, {"name":"a"} with
        // name at index 3 gives {"data3":"a"}, and keys naming no annotated field are dropped.
        try {
            val type = entityType as Class<*>
            if (Any::class.java.isAssignableFrom(type) &&
                type != String::class.java
            ) {
                val newMap = ConcurrentHashMap<String, String>()
                val fields = type.declaredFields
                val selectFields = ArrayList<Field>()
                for (field in fields) {
                    if (queryParams.containsKey(field.name)) {
                        selectFields.add(field)
                    }
                }
                for (field in selectFields) {
                    val fieldIndex = field.getAnnotation(FieldIndex::class.java)
                    if (fieldIndex != null) {
                        val key = "data${fieldIndex.index}"
                        newMap[key] = queryParams[field.name].toString()
                    }
                }
                return newMap
            }
        } catch (e: Exception) {
            // If entityType is not a Class, the cast fails, the error is logged, and the original
            // map is returned.
            ConfigLogger.d("EntityConverterImpl", e.message ?: "convertQueryError", e)
        }
        return queryParams
    }

    companion object {
        val defaultFactory: Converter.Default = object : Converter.Default() {}

        val converterFactory: Converter.Factory = object : Converter.Factory() {
            // CoreEntity inputs get an EntityConverter built with an empty annotation array; every
            // other input type falls back to the base factory's result.
            override fun <In : Any, Out : Any> create(
                cloudConfig: CloudConfig,
                inType: Type,
                outType: Type
            ): Converter<In, Out>? {
                @Suppress("UNCHECKED_CAST")
                if (inType == CoreEntity::class.java) {
                    return EntityConverter<Out>(
                        outType,
                        emptyArray(),
                        cloudConfig
                    ) as Converter<In, Out>
                }
                return super.create(cloudConfig, inType, outType)
            }
        }
    }
}
