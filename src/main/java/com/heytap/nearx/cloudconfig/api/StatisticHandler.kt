package com.heytap.nearx.cloudconfig.api

import android.content.Context

/** Receives the statistic events of the cloud config. */
interface StatisticHandler {
    /**
     * map holds the event's extra fields.
     */
    fun recordCustomEvent(context: Context, serviceCode: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
