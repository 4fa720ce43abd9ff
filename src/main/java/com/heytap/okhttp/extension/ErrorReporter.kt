package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.a.k_2
import com.heytap.nearx.taphttp.core.HeyCenter
import contract.ErrorListener

class ErrorReporter(private val center: HeyCenter) : k_2 {
    override fun a(msg: String, throwable: Throwable) {
        // Errors are dropped when no ErrorListener is registered.
        center.getComponent(ErrorListener::class.java)?.onError(msg,throwable)
    }
}
