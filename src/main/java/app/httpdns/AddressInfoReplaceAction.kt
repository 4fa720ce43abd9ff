/*
 * Swaps in one address record and its IP rows: rows keyed by the info's host, carrier and dnsType
 * are deleted from both the AddressInfo and IpInfo tables before info and info.ipList are
 * inserted.
 */
package app.httpdns

import com.heytap.httpdns.dnsList.AddressInfo
import database.DbHandle
import database.DbVerifier
import okhttp3.httpdns.IpInfo

class AddressInfoReplaceAction(private val info: AddressInfo) : DbVerifier {
    override fun verify(db: DbHandle): Boolean {
        db.delete(
            "host = '${sqlQuote(info.host)}' AND carrier = '${sqlQuote(info.carrier)}' AND dnsType = '${info.dnsType}'",
            AddressInfo::class.java
        )
        db.insert(listOf(info), DbHandle.ConflictAlgorithm.TYPE_INSERT_REPLACE_ON_CONFLICT)
        db.delete(
            "host = '${sqlQuote(info.host)}' AND carrier = '${sqlQuote(info.carrier)}' AND dnsType = '${info.dnsType}'",
            IpInfo::class.java
        )
        // An empty ipList leaves this key with no IP rows after the delete above.
        db.insert(info.ipList, DbHandle.ConflictAlgorithm.TYPE_INSERT_REPLACE_ON_CONFLICT)
        return true
    }
}
