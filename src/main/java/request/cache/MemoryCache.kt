/*
 * Keeps cached lists in memory and builds cache objects on top of them. Every core created here
 * reads and writes the same map, so an entry put through one core is visible through every other
 * core from the same factory. The executor given at construction is passed on to each request,
 * query and list query.
 */
package request.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MemoryCache<T> private constructor(private val executor: ExecutorService) :
    CacheFactory<T>, Any() {

    /**
     * A concurrent map, so cores can be used from executor threads and callers at the same time.
     */
    private val store: ConcurrentHashMap<String, List<T>> = ConcurrentHashMap<String, List<T>>()

    override fun createCore(): CacheCore<T> {
        return object : CacheCore<T> {
            override fun put(key: String, list: List<T>) {
                this@MemoryCache.store.put(key, list)
            }

            override fun contains(key: String): Boolean {
                return this@MemoryCache.store.containsKey(key)
            }

            override operator fun get(key: String): List<T> {
                // A missing key yields an empty list, never null.
                return this@MemoryCache.store.get(key) ?: listOf()
            }

            override fun remove(key: String) {
                this@MemoryCache.store.remove(key)
            }

        }
    }

    override fun createQuery(queryAction: () -> List<T>): TaggedCache<T> {
        return TaggedQuery(createCore(), queryAction, executor)
    }

    override fun createRequest(requestAction: () -> List<T>): CachedRequest<T> {
        return RequestCache(createCore(), requestAction, executor)
    }

    override fun createListQuery(queryAction: () -> List<T>): ListQuery<T> {
        return QueryCache(createCore(), queryAction, executor)
    }

    companion object {

        /**
         * The default pool has five threads, and a new pool is created on each call.
         */
        fun <T> create(executor: ExecutorService = Executors.newFixedThreadPool(5)): CacheFactory<T> {
            return MemoryCache(executor)
        }

    }

}
