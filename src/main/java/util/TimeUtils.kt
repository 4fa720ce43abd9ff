/*
 * Reads the wall clock; the three millisecond getters and nowString all go through now.
 */
package util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Wall clock in milliseconds.
 */
object TimeUtils {
    fun now(): Long = System.currentTimeMillis()

    fun nowMillis(): Long = now()

    fun currentTimeMillis(): Long = now()

    /** e.g. "2024-05-01 12:00:00.000" */
    fun nowString(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(now()))
}

/**
 * Both aliases name the same TimeUtils object.
 */
typealias TimeUtil = TimeUtils
typealias TimeHelper = TimeUtils
