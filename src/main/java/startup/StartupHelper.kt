package startup

import android.content.Context
import request.cache.Logger

/**
 * Startup step of the HTTP-DNS init task: logs the process and package it starts in.
 */
object StartupHelper {
    fun prepare(context: Context, logger: Logger) {
        // Logged at INFO, so hidden when the logger's level is WARN or higher.
        logger.info("Startup", "prepare http dns for ${context.packageName}, pid ${android.os.Process.myPid()}")
    }
}
