/*
 * Declares a clearable source exposing its items as a mutable list.
 */
package request.cache

interface ListSource<T> {

    fun clear()

    val items: MutableList<T>
}
