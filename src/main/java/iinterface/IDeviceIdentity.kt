package iinterface

/**
 * Identity of this device towards the DNS server.
 */
interface IDeviceIdentity {
    /** The GSLB key the device currently uses. */
    fun currentKey(): String?

    fun deviceId(): String

    /** Label of the device in statistics. */
    fun statLabel(): String

    /** The device's network environment (its carrier), part of address cache keys. */
    fun environment(): String?
}
