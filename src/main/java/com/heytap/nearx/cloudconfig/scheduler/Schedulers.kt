package com.heytap.nearx.cloudconfig.scheduler

/** Runs background work of the config providers on the IO scheduler. */
object Schedulers {
    fun execute(runnable: Runnable) {
        // Uses the same daemon pool as observeOn(Schedulers.io()).
        com.heytap.nearx.cloudconfig.observable.Schedulers.io().execute(runnable)
    }
}
