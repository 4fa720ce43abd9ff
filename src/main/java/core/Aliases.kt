/*
 * Gives core code short names for env's environment, device and HTTP-DNS settings.
 */
package core

typealias AppEnvironment = env.AppEnvironment
typealias DeviceResource = env.DeviceResource
typealias DnsConfig = env.HttpDnsConfig
