package com.heytap.nearx.cloudconfig.util

import android.util.Log

/** Static log of the cloud-config classes that have no controller logger at hand. */
object ConfigLogger {
    fun d(tag: String, msg: String, t: Throwable? = null) {
        // Log.d accepts a null throwable, so t may be omitted.
        Log.d(tag, msg, t)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
