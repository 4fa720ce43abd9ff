/*
 * Treats null, empty and whitespace-only strings as blank.
 */
package text

object TextChecks {
    fun isBlank(s: String?): Boolean = s.isNullOrBlank()
}
