package com.heytap.httpdns.whilteList

/**
 * A white-listed domain: its lookups go through HTTP-DNS.
 */
data class DomainWhiteEntity(var host: String = "")
