// Stand-in for the forked OkHttp's and runtime's internals (com.heytap.nearx.tap): app trace, cloud
// retry counts, retry state on the request, route selection, net detection, the log task and
// cloud service keys.
package com.heytap.nearx.tap

import android.content.Context
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.Schedulers
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.taphttp.core.HeyCenter
import dns.RequestAttachInfo
import request.cache.Logger
import java.util.concurrent.ConcurrentHashMap

/** App trace: hands its product's traces to the cloud config once that exists. */
class AppTrace internal constructor(private val productId: String, private val logger: Logger) {
    fun bind(cloudConfig: CloudConfigCtrl) { logger.debug("AppTrace", "trace of $productId bound to cloud config") }
}

/** Retry counts per host from the cloud's RetryUrl config ([TapConfigService]); none until it is read. */
class RetryCountTask private constructor(private val productId: String) {
    private val retryCounts = ConcurrentHashMap<String, Int>()

    fun attach(cloudConfig: CloudConfigCtrl) {
        cloudConfig.create(TapConfigService::class.java).retryUrls()
            .observeOn(Schedulers.io())
            .subscribe { rows -> rows.forEach { retryCounts[it.host] = it.count } }
    }

    /** A host the config doesn't name gets no retry. */
    fun retryCount(host: String): Int = retryCounts[host] ?: 0

    companion object {
        fun create(productId: String) = RetryCountTask(productId)
    }
}

/** The RetryUrl config service: one row a host. */
interface TapConfigService {
    fun retryUrls(): Observable<List<RetryUrlEntity>>
}

/** The GSLB config service. */
interface TapStrategyService

/** A RetryUrl config row: a host and the connect retries it is given. */
data class RetryUrlEntity(
    @field:FieldIndex(1) var host: String = "",
    @field:FieldIndex(2) var count: Int = 0
)

object RequestTags {
    fun attachInfo(request: Request): RequestAttachInfo? = request.tag(RequestAttachInfo::class.java)
}

/** The connect-retry count kept in the request's RequestAttachInfo. */
object ConnectRetries {
    fun count(request: Request): Int = RequestTags.attachInfo(request)?.retryState?.retryTime ?: 0
    fun setCount(request: Request, count: Int) { RequestTags.attachInfo(request)?.retryState?.retryTime = count }
    fun markRetrying(request: Request) { RequestTags.attachInfo(request)?.retryState?.isRetryStatus = true }
}

class RouteSelector {
    /** One selection of routes to try. */
    class Selection(private val routes: List<Route>) {
        fun getAll(): List<Route> = routes
    }
}

object NetworkDetectorFactory {
    fun create(context: Context, productId: String, cloudConfig: CloudConfigCtrl) = NetworkDetectorManager(context, productId)
}

/** Log upload task of a product. */
class LogTask private constructor(private val productId: String) {
    fun start(cloudConfig: CloudConfigCtrl, center: HeyCenter) { center.logger.debug("LogTask", "log task of $productId ready") }

    companion object {
        fun create(productId: String) = LogTask(productId)
    }
}
