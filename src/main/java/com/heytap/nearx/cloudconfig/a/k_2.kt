package com.heytap.nearx.cloudconfig.a

/** Receives the errors of the cloud config. */
interface k_2 {
    fun a(msg: String, throwable: Throwable)
}
