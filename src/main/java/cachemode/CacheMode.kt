/*
 * Lists three cache modes, with HASH_MAP held as the companion's default.
 */
package cachemode

enum class CacheMode {
    SPARSE_ARRAY,
    HASH_MAP,
    NO_CACHE;

    companion object {
        private val DEFAULT_MODE = HASH_MAP
    }
}
