/*
 * Holds one shared handle to the local HTTP DNS database and wraps the reads and writes of address
 * records, IP rows, domain units, server hosts and white-list domains. Reads build a QueryParams
 * with bound arguments and fall back to null, an empty list or an empty map when the query fails.
 * Writes hand a DbVerifier, either an action class or an inline object, to database.transaction,
 * and those verifiers splice sqlQuote-escaped values into their where strings. Every query and
 * update method catches Exception and only logs it, so callers never see database errors.
 */
package app.httpdns

import android.content.ContentValues
import android.content.Context
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import database.DbConfig
import database.DbExecutor
import database.DbHandle
import database.DbVerifier
import query.QueryParams
import dns.DnsType
import okhttp3.httpdns.IpInfo
import request.cache.Logger
import util.StringHelper

// 转义 SQL 字符串字面量中的单引号
internal fun sqlQuote(value: Any?): String = value.toString().replace("'", "''")

/**
 * 数据访问层：数据库持久层操作的单例类
 */
class HttpDnsDao private constructor(
    val context: Context,
    private val logger: Logger?,
    private var suffix: String?
) {
    companion object {
        @Volatile
        private var instance: HttpDnsDao? = null
        /**
         * Double-checked lock around the volatile instance: the first call fixes context, logger
         * and suffix, and later calls get that same object whatever they pass.
         */
        fun obtain(
            context: Context,
            logger: Logger? = null,
            suffix: String? = "",
            appIdSuffix: String = ""
        ): HttpDnsDao {
            if (instance == null) {
                synchronized(HttpDnsDao::class.java) {
                    // The second check inside the lock stops two threads that both saw null from
                    // each building an instance.
                    if (instance == null) {
                        instance = HttpDnsDao(
                            context,
                            logger,
                            suffix
                        )
                    }
                }
            }
            return instance!!
        }
    }

    // A null or empty suffix gives net_okhttp_v3.db, and suffix abc gives net_okhttp_v3_abc.db, so
    // each suffix maps to a distinct file name.
    private val dbName by lazy { if (suffix.isNullOrEmpty()) "net_okhttp_v3.db" else "net_okhttp_v3_${suffix}.db" }

    // The DbExecutor is not built until first access; the schema version is 1 and the array lists
    // the entity classes given to DbConfig.
    val database by lazy {
        DbExecutor(
            context,
            DbConfig(
                dbName,
                1,
                arrayOf(
                    DomainUnitEntity::class.java,
                    DomainWhiteEntity::class.java,
                    ServerHostInfo::class.java,
                    IpInfo::class.java,
                    DomainUnitEntity::class.java,
                    AddressInfo::class.java
                )
            )
        )
    }

    // Loads the first stored AddressInfo for host, dnsType and carrier, then refills its ipList
    // from a separate IpInfo query on the same key; returns null when nothing is stored or the
    // query throws.
    fun queryAddressInfo(host: String, dnsType: DnsType, carrier: String): AddressInfo? {
        try {
            val addressInfoList = database.query(
                QueryParams(
                    selection = "host = ? AND dnsType = ? AND carrier = ?",
                    selectionArgs = arrayOf(host, dnsType.value.toString(), carrier)
                ),
                AddressInfo::class.java
            )
            val addressInfo = addressInfoList?.firstOrNull()
            val ipInfoList = queryIpInfoList(host, dnsType, carrier)
            // If the IP query yields null, the record keeps the ipList it was loaded with instead
            // of being cleared.
            if (addressInfo != null && ipInfoList != null) {
                addressInfo.ipList.clear()
                addressInfo.ipList.addAll(ipInfoList)
            }
            return addressInfo
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "queryAddressInfoList sqlite error")
        }
        return null
    }


    // Returns the DomainUnitEntity rows for the host, or an empty list when the query gives null
    // or throws.
    fun queryDomainUnits(host: String): List<DomainUnitEntity> {
        try {
            val domainUnits = database.query(
                QueryParams(
                    selection = "host = ?",
                    selectionArgs = arrayOf(host)
                ),
                DomainUnitEntity::class.java
            )
            return domainUnits ?: emptyList()
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "getDnUnitSet sqlite error")
        }
        return emptyList()
    }

    // Groups the IpInfo rows of one dnsType by host joined directly to carrier, so host a.com with
    // carrier cm gives the key a.comcm.
    fun queryIpInfoMap(dnsType: DnsType): Map<String, List<IpInfo>> {
        try {
            val ipInfoList = database.query(
                QueryParams(
                    selection = "dnsType = ?", selectionArgs = arrayOf(dnsType.value.toString())
                ),
                IpInfo::class.java
            )
            if (null == ipInfoList) {
                return mapOf()
            } else {
                return ipInfoList.groupBy { "${it.host}${it.carrier}" }
            }
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "queryIpInfoByType sqlite error")
        }
        return mapOf()
    }

    // Failures are only logged, so a caller cannot tell whether the replace took place.
    fun updateAddressInfo(info: AddressInfo) {
        try {
            database.transaction(AddressInfoReplaceAction(info))
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "updateAddressInfos sqlite error")
        }
    }

    fun updateDomainUnit(entity: DomainUnitEntity) {
        try {
            val host = entity.host
            database.transaction(object : DbVerifier {
                override fun verify(db: DbHandle): Boolean {
                    // With no aug, every unit row for the host is deleted; with aug set, only rows
                    // matching both host and aug are removed before the entity is inserted.
                    val delWhere = if (StringHelper.nonNull(entity.aug).isEmpty()) {
                        "host = '${sqlQuote(host)}'"
                    } else {
                        "host='${sqlQuote(host)}' and aug='${sqlQuote(entity.aug)}'"
                    }
                    val delRet = db.delete(delWhere, DomainUnitEntity::class.java)
                    val insertRet = db.insert(listOf(entity), DbHandle.ConflictAlgorithm.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    // insertRet may be null, hence the safe call; only its last element is logged.
                    logger?.i(
                        "HttpDnsDao",
                        "updateDnUnitSet del $entity: $delRet and insertRet:${insertRet?.lastOrNull()}"
                    )
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "updateDnUnitSet sqlite error")
        }
    }

    // Same where rule as updateDomainUnit, but nothing is inserted afterwards.
    fun clearDomainUnit(host: String, aug: String) {
        try {
            database.transaction(object : DbVerifier {
                override fun verify(db: DbHandle): Boolean {
                    val delWhere = if (StringHelper.nonNull(aug).isEmpty()) {
                        "host = '${sqlQuote(host)}'"
                    } else {
                        "host='${sqlQuote(host)}' and aug='${sqlQuote(aug)}'"
                    }
                    val delRet = db.delete(delWhere, DomainUnitEntity::class.java)
                    logger?.i("HttpDnsDao", "updateDnUnitSet del $host: $delRet")
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "clearDnUnitSet sqlite error")
        }
    }

    // Rows for presetHost are replaced by list, each item stamped with carrier; see
    // ServerHostUpdateAction.
    fun updateServerHostList(presetHost: String, carrier: String?, list: List<ServerHostInfo>) {
        try {
            database.transaction(ServerHostUpdateAction(presetHost, list, carrier))
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "updateServerHostList sqlite error")
        }
    }

    // Unlike addWhiteList, this runs a delete on the white-list table before inserting; see
    // WhiteListReplaceAction.
    fun updateWhiteDomainList(list: List<DomainWhiteEntity>) {
        try {
            database.transaction(WhiteListReplaceAction(list))
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "updateWhiteDomainList sqlite error")
        }
    }

    // Passes a QueryParams with no selection set, so no row filter is given here.
    fun queryWhiteDomainList(): List<DomainWhiteEntity> {
        try {
            val whiteDomainList = database.query(
                QueryParams(),
                DomainWhiteEntity::class.java
            )
            return whiteDomainList ?: emptyList()
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "getWhiteDomainList sqlite error")
        }
        return emptyList()
    }

    // Matches the presetHost column that updateServerHostList replaces; a null return can mean
    // either no result or a caught error.
    fun queryServerListByHost(host: String): List<ServerHostInfo>? {
        try {
            return database.query(
                QueryParams(
                    selection = "presetHost = ?",
                    selectionArgs = arrayOf(host)
                ),
                ServerHostInfo::class.java
            )
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "queryServerListByHost sqlite error")
        }
        return null
    }


    // Uses the same key columns as queryAddressInfo, which calls this to fill ipList.
    fun queryIpInfoList(host: String, dnsType: DnsType, carrier: String): List<IpInfo>? {
        try {
            return database.query(
                QueryParams(
                    selection = "host = ? AND dnsType = ? AND carrier = ?",
                    selectionArgs = arrayOf(host, dnsType.value.toString(), carrier)
                ),
                IpInfo::class.java
            )
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "queryIpInfoList sqlite error")
        }
        return null
    }

    // Insert-or-replace only; existing white-list rows that are not in list remain.
    fun addWhiteList(list: List<DomainWhiteEntity>) {
        try {
            database.transaction(ListInsertAction(list))
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "addWhiteList sqlite error")
        }
    }

    // Unlike the other queries, this returns null from inside the catch block, which has the same
    // outcome as returning after it.
    fun queryServerHostList(): List<ServerHostInfo>? {
        try {
            return database.query(
                QueryParams(),
                ServerHostInfo::class.java
            )
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "queryServerHostList sqlite error")
            return null
        }
    }

    // Every host, carrier and dnsType group present in ipList is cleared before the whole list is
    // inserted; see IpInfoReplaceAction.
    fun insertOrReplaceIpInfo(ipList: List<IpInfo>) {
        try {
            database.transaction(IpInfoReplaceAction(ipList))
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "insertOrReplaceIpInfo sqlite error")
        }
    }

    // Changes only failCount, failTime and failMsg on existing rows. A row is matched on host,
    // carrier, dnsType, ip, port and dn_unit_set, so an IpInfo with no stored row updates nothing.
    fun updateIpInfo(ipList: List<IpInfo>) {
        try {
            database.transaction(object : DbVerifier {
                override fun verify(db: DbHandle): Boolean {
                    for (info in ipList) {
                        val values = ContentValues().apply {
                            put("failCount", info.failCount)
                            put("failTime", info.failTime)
                            put("failMsg", info.failMsg)
                        }
                        val updateRet = db.update(
                            values,
                            "host = '${sqlQuote(info.host)}' AND carrier = '${sqlQuote(info.carrier)}' AND dnsType = '${info.dnsType}' AND ip = '${sqlQuote(info.ip)}' AND port = '${info.port}' AND dn_unit_set = '${sqlQuote(info.dnUnitSet)}'",
                            IpInfo::class.java
                        )
                        // Logs one entry per IpInfo with whatever db.update returned.
                        logger?.e("HttpDnsDao", "updateIpInfo $info result $updateRet")
                    }
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.e("HttpDnsDao", "updateIpInfo sqlite error")
        }
    }
}
