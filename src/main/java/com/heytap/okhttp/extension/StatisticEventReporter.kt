package com.heytap.okhttp.extension

import android.content.Context
import com.heytap.nearx.cloudconfig.a.u_2
import com.heytap.nearx.taphttp.statitics.HttpStatConfig

class StatisticEventReporter(private val statConfig: HttpStatConfig) : u_2 {
    override fun a(
        context: Context,
        serviceCode: Int,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {
        // Does nothing when no statisticCaller is set.
        statConfig.statisticCaller?.recordCustomEvent(context,serviceCode,categoryId,eventId,map)
    }
}
