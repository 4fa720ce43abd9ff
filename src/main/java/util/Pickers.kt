package util

import kotlin.random.Random

object ItemPicker {
    /** A random item, or null for an empty list. */
    fun <T> pick(list: List<T>): T? = if (list.isEmpty()) null else list[Random.nextInt(list.size)]
}

/**
 * nextIndex throws IllegalArgumentException when size is 0 or negative.
 */
object ListUtils {
    /** A random index in 0 until [size]. */
    fun nextIndex(size: Int): Int = Random.nextInt(size)
}
