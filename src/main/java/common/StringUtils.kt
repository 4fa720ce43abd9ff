/*
 * Compares nullable strings, two nulls equal; empties a builder, ignoring null.
 */
package common

object StringUtils {
    fun equals(a: String?, b: String?, ignoreCase: Boolean): Boolean = a.equals(b, ignoreCase)

    fun clear(sb: StringBuilder?) {
        sb?.setLength(0)
    }
}
