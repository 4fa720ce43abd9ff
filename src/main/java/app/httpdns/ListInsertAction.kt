/*
 * Inserts the white-list entries with replace-on-conflict and deletes nothing, so rows absent from
 * the list remain.
 */
package app.httpdns

import com.heytap.httpdns.whilteList.DomainWhiteEntity
import database.DbHandle
import database.DbVerifier

class ListInsertAction(private val list: List<DomainWhiteEntity>) : DbVerifier {
    override fun verify(db: DbHandle): Boolean {
        db.insert(list, DbHandle.ConflictAlgorithm.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
