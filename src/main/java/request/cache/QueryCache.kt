/*
 * Loads a list for the key set by withKey, reading it from the cache core or, on a miss, from the
 * request action.
 */
package request.cache

import java.util.concurrent.ExecutorService

class QueryCache<T>(
    private val cacheCore: CacheCore<T>,
    requestAction: () -> List<T>,
    private var executor: ExecutorService
) : ListQuery<T> {

    private val requestAction: () -> List<T> = requestAction

    private var key: String

    init {
        // An empty key means no key is set, and load then returns an empty list without
        // requesting.
        this.key = ""
    }

    private fun hasKey(): Boolean {
        return key.length > 0
    }

    override fun withKey(key: String): ListQuery<T> {
        this.key = key
        return this
    }

    // Uses the key set by withKey; on a cache miss the data is requested and stored when not empty.
    override fun load(key: String): List<T> {
        if (hasKey() && cacheCore.contains(this.key)) {
            return cacheCore[this.key]
        } else if (hasKey() && !cacheCore.contains(this.key)) {
            val list = requestAction.invoke()
            // An empty result is not stored, so the next load with this key requests again.
            if (list != null && !list.isEmpty()) {
                cacheCore.put(this.key, list)
            }
            return cacheCore[this.key]
        }
        return emptyList()
    }

}
