package com.heytap.nearx.taphttp.statitics

import android.content.Context

/**
 * The app's statistics sink: one custom event per call.
 */
interface StatisticCallback {
    /**
     * HttpStatHelper calls this on the shared IO pool with serviceCode APP_CODE and its own
     * category.
     */
    fun recordCustomEvent(context: Context, serviceCode: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
