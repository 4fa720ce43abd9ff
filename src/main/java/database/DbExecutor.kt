package database

import android.content.Context
import query.QueryParams

/**
 * DatabaseHelper with rows read back as entities of the queried class.
 */
class DbExecutor(context: Context, config: DbConfig) {

    private val helper = DatabaseHelper(context, config)

    /**
     * Rows go through DbHandle.toEntity, so clazz needs a no-argument constructor.
     */
    fun <T> query(params: QueryParams, clazz: Class<T>): List<T>? =
        helper.query(params, clazz)?.map { DbHandle.toEntity(it, clazz) }

    fun transaction(verifier: DbVerifier) = helper.transaction(verifier)
}
