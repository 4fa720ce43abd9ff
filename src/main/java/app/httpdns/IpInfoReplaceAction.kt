/*
 * Replaces the IP rows for each host, carrier and dnsType key in list; all deletes run first, so
 * two entries sharing a key are both inserted rather than one erasing the other.
 */
package app.httpdns

import database.DbHandle
import database.DbVerifier
import okhttp3.httpdns.IpInfo

class IpInfoReplaceAction(private val list: List<IpInfo>) : DbVerifier {
    override fun verify(db: DbHandle): Boolean {
        for (info in list) {
            db.delete(
                "host = '${sqlQuote(info.host)}' AND carrier = '${sqlQuote(info.carrier)}' AND dnsType = '${info.dnsType}'",
                IpInfo::class.java
            )
        }
        db.insert(list, DbHandle.ConflictAlgorithm.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
