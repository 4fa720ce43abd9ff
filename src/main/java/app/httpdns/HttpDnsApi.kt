package app.httpdns

import env.DeviceResource

/**
 * What the GSLB command handler needs from the HTTP-DNS service.
 */
interface HttpDnsApi {

    fun getDnsEnv(): DeviceResource

    /** Pulls the white list; see HttpDnsService.ensureInit for the parameter meanings. */
    fun ensureInit(force: Boolean, blocking: Boolean): Boolean

    fun isHostCached(host: String): Boolean

    fun refreshHost(host: String, force: Boolean): Boolean

    fun updateHost(host: String, force: Boolean): Boolean

    /**
     * Stores dnUnitSet for host with its expiry and type; force is passed on as given.
     */
    fun updateDnUnitSet(host: String, dnUnitSet: String, expire: Long, type: String, force: Boolean): Boolean
}
