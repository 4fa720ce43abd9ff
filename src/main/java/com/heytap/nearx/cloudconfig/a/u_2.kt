package com.heytap.nearx.cloudconfig.a

import android.content.Context

/** Receives the statistic events of the cloud config. */
interface u_2 {
    fun a(context: Context, serviceCode: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
