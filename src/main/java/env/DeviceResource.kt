package env

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import api.DeviceInfoProvider
import constant.DnsKeys
import network.NetworkInfo
import request.cache.Logger
import java.util.concurrent.ExecutorService

/**
 * Per-app device context of the HTTP-DNS code: logger, pool, preferences, device identity and
 * network state. The GSLB key lives in [preferences].
 */
class DeviceResource(
    val context: Context,
    val logger: Logger,
    val preferences: SharedPreferences,
    private val deviceInfo: DeviceInfoProvider,
    val executor: ExecutorService
) {
    private val networkInfo = NetworkInfo(context)

    /**
     * Volatile makes a value set on one thread visible to readers on other threads.
     */
    @Volatile
    private var multiAddress: String? = null

    val prefs: SharedPreferences
        get() = preferences

    /**
     * The fields are read once, on first use. carrier is read again on every access.
     */
    val appEnv: AppEnv by lazy { AppEnv(context.packageName, Build.MODEL ?: "", Build.VERSION.RELEASE ?: "") }

    fun logger(): Logger = logger

    fun executor(): ExecutorService = executor

    fun ioExecutor(): ExecutorService = executor

    fun preferences(): SharedPreferences = preferences

    fun sharedPreferences(): SharedPreferences = preferences

    /** The device identity, whose current key is the stored GSLB key. */
    fun deviceInfo(): DeviceInfoProvider = object : DeviceInfoProvider by deviceInfo {
        // Every other member is delegated to deviceInfo, and each call makes a new wrapper.
        override fun currentKey(): String = gslbKey()
    }

    /**
     * The order is the stored key, then the identity's key, then "default". Once a key is stored,
     * it wins over the identity's.
     */
    fun gslbKey(): String =
        preferences.getString(KEY_GSLB, null) ?: deviceInfo.currentKey() ?: DnsKeys.DEFAULT.value()

    /** A null or empty key is ignored. */
    fun updateGslbKey(key: String?) {
        if (!key.isNullOrEmpty()) {
            // apply writes to disk in the background, but a read right after already sees the new
            // value.
            preferences.edit().putString(KEY_GSLB, key).apply()
        }
    }

    fun setGslbKey(key: String) = updateGslbKey(key)

    fun networkInfo(): NetworkInfo = networkInfo

    fun networkState(): NetworkInfo = networkInfo

    /** The multi-address value last given by the DNS server, or "" before any. */
    fun multiAddress(): String = multiAddress ?: ""

    /** As [multiAddress], falling back to [host] itself before the server gave one. */
    fun multiAddressFor(host: String): String = multiAddress ?: host

    fun updateMultiAddress(value: String?) {
        // A null or empty value keeps the previous one, so once set the value is never cleared.
        if (!value.isNullOrEmpty()) {
            multiAddress = value
        }
    }

    inner class AppEnv(val appId: String, val deviceModel: String, val osVersion: String) {
        val carrier: String?
            get() = networkInfo.carrierName()
    }

    companion object {
        private const val KEY_GSLB = "TAP-GSLB-KEY"
    }
}
