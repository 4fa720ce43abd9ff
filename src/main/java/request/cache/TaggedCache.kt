/*
 * Declares a list source that can be labelled with a tag string.
 */
package request.cache

interface TaggedCache<T> : ListSource<T> {
    fun tag(tag: String): TaggedCache<T>
}
