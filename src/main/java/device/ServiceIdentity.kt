package device

import android.content.Context
import android.os.Build
import constant.DnsKeys
import iinterface.IDeviceIdentity
import network.NetworkInfo
import request.cache.Logger

/**
 * Identity of the device: the app-given id, and the GSLB key it starts from. With
 * [allUseGlsbKey] every app starts from the default key, otherwise from its own id.
 */
class ServiceIdentity(
    private val context: Context,
    private val logger: Logger,
    private val heyTapId: String,
    private val allUseGlsbKey: Boolean
) : IDeviceIdentity {

    private val networkInfo = NetworkInfo(context)

    /**
     * An empty heyTapId also falls back to "default", so the key is never empty.
     */
    override fun currentKey(): String? =
        if (allUseGlsbKey || heyTapId.isEmpty()) DnsKeys.DEFAULT.value() else heyTapId

    override fun deviceId(): String = heyTapId

    /**
     * Example: brand "Foo" and model "Bar" give "Foo/Bar".
     */
    override fun statLabel(): String = "${Build.BRAND}/${Build.MODEL}"

    override fun environment(): String? = networkInfo.carrierName()
}
