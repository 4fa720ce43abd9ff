/*
 * Declares a key-configurable query that loads a list of items.
 */
package request.cache

interface ListQuery<T> {

    fun withKey(key: String): ListQuery<T>

    fun load(key: String): List<T>

}
