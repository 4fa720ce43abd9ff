/*
 * Wraps an Executor as a Scheduler and keeps one shared IO scheduler that observeOn steps can run
 * on.
 */
package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Runs the steps of an Observable after observeOn. */
class Scheduler(private val executor: Executor) {
    fun execute(runnable: Runnable) {
        executor.execute(runnable)
    }
}

object Schedulers {
    /**
     * A cached pool of daemon threads, so idle workers do not keep the process alive.
     */
    private val io = Scheduler(Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "cloudconfig-io").apply { isDaemon = true }
    })

    fun io(): Scheduler = io
}
