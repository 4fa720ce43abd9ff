package com.heytap.nearx.taphttp.statitics.bean

/**
 * Durations (ms) of phases repeated within one round of a call.
 */
class ExtraTime {
    var dns: Long = 0
    var connect: Long = 0
    /**
     * Durations are in milliseconds; reset sets all three back to zero.
     */
    var tls: Long = 0

    fun reset() {
        dns = 0
        connect = 0
        tls = 0
    }

    override fun toString(): String = "dns:$dns,connect:$connect,tls:$tls"
}
