/*
 * Passes cloud config errors on to whichever ErrorListener is registered in HeyCenter when the
 * error occurs, and drops them when none is.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.api.ErrorHandler
import com.heytap.nearx.taphttp.core.HeyCenter
import contract.ErrorListener

class ErrorReporter(private val center: HeyCenter) : ErrorHandler {
    override fun onError(msg: String, throwable: Throwable) {
        center.getComponent(ErrorListener::class.java)?.onError(msg,throwable)
    }
}
