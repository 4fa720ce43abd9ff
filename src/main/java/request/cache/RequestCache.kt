package request.cache

import java.util.concurrent.ExecutorService

/**
 * Runs the request for the key set by withKey and stores a non-empty result under that key, so a
 * TaggedQuery with the same tag sees it.
 */
class RequestCache<T>(
    private val cacheCore: CacheCore<T>,
    private val requestAction: () -> List<T>,
    private val executor: ExecutorService
) : CachedRequest<T> {

    /**
     * An empty key means none is set: requests still run, but nothing is stored or cleared.
     */
    private var key: String = ""

    // Without a condition the request always runs on load.
    private var condition: () -> Boolean = { true }

    override fun withKey(key: String): CachedRequest<T> {
        this.key = key
        return this
    }

    override fun withCondition(condition: () -> Boolean): CachedRequest<T> {
        this.condition = condition
        return this
    }

    // Runs the request on the calling thread only when the condition holds; returns the cached list.
    override fun load(): List<T> {
        if (condition.invoke()) request()
        return cacheCore[key]
    }

    // Runs the request on the executor whatever the condition says.
    override fun refresh() {
        // load does not wait for this; a later load or items read sees the result.
        executor.execute { request() }
    }

    private fun request() {
        val list = requestAction.invoke()
        // An empty result never overwrites, so the last non-empty list stays cached.
        if (key.isNotEmpty() && list.isNotEmpty()) {
            cacheCore.put(key, list)
        }
    }

    /**
     * A copy: edits to the returned list never reach the cache.
     */
    override val items: MutableList<T>
        get() = cacheCore[key].toMutableList()

    override fun clear() {
        if (key.isNotEmpty()) cacheCore.remove(key)
    }
}
