/*
 * Runs a delete with an empty condition on the white-list table, then inserts the given list with
 * replace-on-conflict, both within one verify call.
 */
package app.httpdns

import com.heytap.httpdns.whilteList.DomainWhiteEntity
import database.DbHandle
import database.DbVerifier

class WhiteListReplaceAction(private val list: List<DomainWhiteEntity>) : DbVerifier {
    override fun verify(db: DbHandle): Boolean {
        db.delete("", DomainWhiteEntity::class.java)
        db.insert(list, DbHandle.ConflictAlgorithm.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }

}
