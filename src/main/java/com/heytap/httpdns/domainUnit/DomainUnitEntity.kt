package com.heytap.httpdns.domainUnit

/**
 * The dn-unit set of a host, saved per net unit (aug) and network id (adg).
 */
data class DomainUnitEntity(
    var dnUnitSet: String = "",
    var expiredTime: Long = 0,
    var host: String = ""
) {
    /**
     * Both stay null until set, and they are not part of equals or hashCode.
     */
    var aug: String? = null
    var adg: String? = null
}
