// Stand-in for the forked OkHttp's and runtime's obfuscated internals (com.heytap.nearx.tap), names
// kept as the callers use them: app trace (a_2), cloud retry counts (ad/af), retry state on the
// request (bi/bn), the version header (bv), route selection (cq), net detection (bk), the log
// task (n_2) and cloud service keys (ah, p_2).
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
class a_2 private constructor(private val productId: String, private val logger: Logger) {
    fun a(cloudConfig: CloudConfigCtrl) { logger.debug("AppTrace", "trace of $productId bound to cloud config") }

    companion object {
        fun a(productId: String, logger: Logger) = a_2(productId, logger)
    }
}

/** Retry counts per host from the cloud's RetryUrl config (service [ah]); none until it is read. */
class ad internal constructor(private val productId: String) {
    private val retryCounts = ConcurrentHashMap<String, Int>()

    fun a(cloudConfig: CloudConfigCtrl) {
        cloudConfig.create(ah::class.java).a()
            .observeOn(Schedulers.io())
            .subscribe { rows -> rows.forEach { retryCounts[it.host] = it.count } }
    }

    /** A host the config doesn't name gets no retry. */
    fun a(host: String): Int = retryCounts[host] ?: 0
}

object af {
    fun a(productId: String) = ad(productId)
}

/** The RetryUrl config service (also named TapConfigService): one row a host. */
interface ah {
    fun a(): Observable<List<RetryUrlEntity>>
}

/** The GSLB config service (also named TapStrategyService). */
interface p_2

/** A RetryUrl config row: a host and the connect retries it is given. */
data class RetryUrlEntity(
    @field:FieldIndex(1) var host: String = "",
    @field:FieldIndex(2) var count: Int = 0
)

object bi {
    fun a(request: Request): RequestAttachInfo? = request.tag(RequestAttachInfo::class.java)
}

/** The connect-retry count kept in the request's RequestAttachInfo. */
object bn {
    fun d(request: Request): Int = bi.a(request)?.retryState?.retryTime ?: 0
    fun d(request: Request, count: Int) { bi.a(request)?.retryState?.retryTime = count }
    fun e(request: Request) { bi.a(request)?.retryState?.isRetryStatus = true }
}

object bv {
    fun a(): String = okhttp3.OkHttp.VERSION
}

class cq {
    /** One selection of routes to try. */
    class a_2(private val routes: List<Route>) {
        fun c(): List<Route> = routes
    }
}

object bk {
    fun a(context: Context, productId: String, cloudConfig: CloudConfigCtrl) = NetworkDetectorManager(context, productId)
}

/** Log upload task of a product. */
class n_2 private constructor(private val productId: String) {
    fun a(cloudConfig: CloudConfigCtrl, center: HeyCenter) { center.logger.debug("LogTask", "log task of $productId ready") }

    companion object {
        fun a(productId: String) = n_2(productId)
    }
}
