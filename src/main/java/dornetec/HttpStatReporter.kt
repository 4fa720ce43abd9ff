/*
 * Builds a reporter from the context, app code, optional statistic callback, logger and executor.
 * reportEvent writes the event id and its key/value pairs to the logger under a fixed tag, and
 * does nothing when the logger is null.
 */
package dornetec

import android.content.Context
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import request.cache.Logger
import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal class HttpStatReporter(
    val context: Context,
    private val appCode: Int = HttpStatHelper.APP_CODE,
    private val statCallback: StatisticCallback?,
    private val logger: Logger?,
    private val executor: Executor = Executors.newSingleThreadExecutor()
) {
    private val packageName by lazy { context.packageName }
    /**
     * Read lazily on first access; any Throwable from the package manager, such as an unknown
     * package, yields 0.
     */
    private val versionCode by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (t: Throwable) {
            0
        }

    }

    fun reportEvent(event: String, vararg keyValue: Pair<String, String>) {
        logger?.log("IPv6 StatHandler", "event $event,value ${keyValue.toList()}")
    }
}
