package com.heytap.nearx.cloudconfig.observable

/** Takes the errors of a config stream. */
interface Subscriber {
    /**
     * Receives a stream failure in place of a value.
     */
    fun onError(t: Throwable)
}
