package com.heytap.nearx.taphttp.statitics

import android.content.Context
import android.util.Log

/**
 * Crash collector: logs uncaught exceptions with the app code, then hands them to the handler
 * that was installed before.
 */
object TrackException {
    @Volatile
    private var installed = false

    @Synchronized
    fun initExceptionProcess(context: Context, appCode: Int) {
        // Installs once per process. Later calls are ignored, even with another app code.
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val pkg = context.packageName
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("TrackException", "uncaught exception in $pkg (app $appCode) on ${thread.name}", throwable)
            // Without an earlier handler, the exception is only logged here.
            previous?.uncaughtException(thread, throwable)
        }
    }
}
