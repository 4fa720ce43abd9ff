/*
 * Deletes the server host rows for presetHost, whatever their carrier, then writes carrier into
 * each list item and inserts the list with replace-on-conflict.
 */
package app.httpdns

import com.heytap.httpdns.serverHost.ServerHostInfo
import database.DbHandle
import database.DbVerifier
import util.StringHelper

class ServerHostUpdateAction(private val presetHost: String,private val list: List<ServerHostInfo>,private val carrier:String?) : DbVerifier {
    override fun verify(db: DbHandle): Boolean {
        db.delete("presetHost = '${sqlQuote(presetHost)}'", ServerHostInfo::class.java)
        // Assigns into the caller's objects rather than copies.
        list.forEach { it.carrier= StringHelper.nonNull(carrier) }
        db.insert(
            list,
            DbHandle.ConflictAlgorithm.TYPE_INSERT_REPLACE_ON_CONFLICT
        )
        return true
    }
}
