package network

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

/**
 * State of the current network: its carrier and an id of the active network.
 */
class NetworkInfo(private val context: Context) {

    /** The SIM operator code (MCC+MNC), or "" when unknown. */
    fun carrierName(): String = try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // The safe cast gives null when the service is missing; then the carrier is "".
        tm?.simOperator ?: ""
    } catch (t: Throwable) {
        ""
    }

    /** Id of the active network, or null when there is none or it cannot be read. */
    fun networkId(): String? = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Needs API 23 and network-state permission; any failure, even a missing method, is
        // caught.
        cm?.activeNetwork?.toString()
    } catch (t: Throwable) {
        null
    }
}
