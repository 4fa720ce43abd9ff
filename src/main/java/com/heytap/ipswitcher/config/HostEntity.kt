package com.heytap.ipswitcher.config

import com.heytap.nearx.cloudconfig.anotation.FieldIndex

/**
 * Cloud-config row of the IP strategy config: a host and the name of its IP strategy.
 */
data class HostEntity(
    @field:FieldIndex(1) var host: String = "",
    @field:FieldIndex(2) var strategy: String = ""
)
