package com.heytap.nearx.cloudconfig.api

/** Receives the errors of the cloud config. */
interface ErrorHandler {
    /**
     * msg is the throwable's message, or its toString when it has none.
     */
    fun onError(msg: String, throwable: Throwable)
}
