/*
 * Turns null strings into "" and null numbers into 0. Many members are aliases that forward to
 * nonNull, intOrZero, nullToEmpty or orZero.
 */
package util

/**
 * Null-to-default helpers for strings and numbers.
 */
object StringHelper {
    /**
     * Only null changes: an empty or blank string is returned as it is.
     */
    fun nonNull(s: String?): String = s ?: ""

    fun stringOrEmpty(s: String?): String = nonNull(s)

    fun toSafeString(s: String?): String = nonNull(s)

    fun toNonNull(s: String?): String = nonNull(s)

    fun stringValue(s: String?): String = nonNull(s)

    /** Trimmed, and "" for null. */
    fun normalize(s: String?): String = s?.trim() ?: ""

    fun intOrZero(i: Int?): Int = i ?: 0

    fun intValue(i: Int?): Int = intOrZero(i)

    fun longOrZero(l: Long?): Long = l ?: 0L
}

/**
 * Extension form of nonNull that can be called on a nullable receiver.
 */
fun String?.nullToEmpty(): String = this ?: ""

fun String?.notNull(): String = nullToEmpty()

fun String?.orEmptyText(): String = nullToEmpty()

fun String?.orEmptyValue(): String = nullToEmpty()

fun Int?.orZero(): Int = this ?: 0

fun Int?.orZeroValue(): Int = orZero()
