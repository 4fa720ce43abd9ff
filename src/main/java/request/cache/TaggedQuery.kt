package request.cache

import java.util.concurrent.ExecutorService

/**
 * Cache read under the tag; on a miss the query runs and a non-empty result is stored, as in
 * QueryCache. Items are read through the core each time, so direct writes to the core show at once.
 */
class TaggedQuery<T>(
    private val cacheCore: CacheCore<T>,
    private val queryAction: () -> List<T>,
    private val executor: ExecutorService
) : TaggedCache<T> {

    private var tag: String = ""

    override fun tag(tag: String): TaggedCache<T> {
        this.tag = tag
        return this
    }

    override val items: MutableList<T>
        get() {
            // An empty tag means no tag is set, so nothing is read or queried.
            if (tag.isEmpty()) return mutableListOf()
            // Empty results are never stored, so a query that keeps returning nothing runs on
            // every read.
            if (!cacheCore.contains(tag)) {
                val list = queryAction.invoke()
                if (list.isNotEmpty()) {
                    cacheCore.put(tag, list)
                }
            }
            // Returns a copy, so callers' edits never reach the core.
            return cacheCore[tag].toMutableList()
        }

    override fun clear() {
        if (tag.isNotEmpty()) cacheCore.remove(tag)
    }
}
