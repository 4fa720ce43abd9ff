/*
 * Lets cloud code use hostconfig.HostConfigService under this name.
 */
package cloud

typealias CloudConfigService = hostconfig.HostConfigService
