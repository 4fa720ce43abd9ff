/*
 * Declares setup with app credentials, IPv6, RAM and region options, plus a per-host check of
 * whether a request may go out on the current network.
 */
package allnet.httpdns

import android.content.Context

interface DnsSyncHandler {

    fun initialize(
        context: Context,
        appId: String,
        appSecret: String,
        supportIpV6: Boolean,
        supportRam: Boolean,
        region: String
    )

    fun canRequest(context: Context?, host: String?, curNetType: Int?, curCarrier: String?): Boolean
}
