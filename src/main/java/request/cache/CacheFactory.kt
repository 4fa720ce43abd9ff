/*
 * Declares factories that wrap a list-producing action in cache objects; the companion's create
 * methods return MemoryCache instances, optionally using a supplied executor.
 */
package request.cache

import java.util.concurrent.ExecutorService

interface CacheFactory<T> {

    fun createQuery(queryAction: () -> List<T>): TaggedCache<T>
    fun createCore(): CacheCore<T>
    fun createRequest(requestAction: () -> List<T>): CachedRequest<T>
    fun createListQuery(queryAction: () -> List<T>): ListQuery<T>

    companion object {

        fun <T> create(): CacheFactory<T> {
            return MemoryCache.create()
        }

        fun <T> createWithExecutor(executor: ExecutorService): CacheFactory<T> {
            return MemoryCache.create(executor)
        }

    }

}
