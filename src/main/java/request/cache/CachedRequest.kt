package request.cache

/**
 * Request cache keyed by withKey, with an optional condition.
 */
interface CachedRequest<T> : ListSource<T> {

    fun withKey(key: String): CachedRequest<T>
    fun withCondition(condition: () -> Boolean): CachedRequest<T>

    // Requests when the condition holds, on the calling thread.
    fun load(): List<T>

    // Requests on the executor, whatever the condition.
    fun refresh()

}
