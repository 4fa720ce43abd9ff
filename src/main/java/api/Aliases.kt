/*
 * Lets api code use two iinterface types under its own names.
 */
package api

typealias HostParser = iinterface.IHttpService
typealias DeviceInfoProvider = iinterface.IDeviceIdentity
