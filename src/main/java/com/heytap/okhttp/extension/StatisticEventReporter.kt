/*
 * Forwards custom statistic events unchanged to the statisticCaller held by HttpStatConfig. When
 * no caller is set, the event is silently dropped.
 */
package com.heytap.okhttp.extension

import android.content.Context
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.heytap.nearx.taphttp.statitics.HttpStatConfig

class StatisticEventReporter(private val statConfig: HttpStatConfig) : StatisticHandler {
    override fun recordCustomEvent(
        context: Context,
        serviceCode: Int,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {
        statConfig.statisticCaller?.recordCustomEvent(context,serviceCode,categoryId,eventId,map)
    }
}
