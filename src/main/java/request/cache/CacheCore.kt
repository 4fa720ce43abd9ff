/*
 * Declares string-keyed storage of item lists, with put, lookup and removal.
 */
package request.cache

interface CacheCore<T> {

    fun put(key: String, list: List<T>)
    fun contains(key: String): Boolean
    operator fun get(key: String): List<T>
    fun remove(key: String)

}
