package request.cache

/**
 * Request cache keyed by withKey, with an optional condition.
 */
interface CachedRequest<T> : ListSource<T> {

    fun withKey(key: String): CachedRequest<T>
    fun withCondition(condition: () -> Boolean): CachedRequest<T>

}
