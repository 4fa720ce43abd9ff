/*
 * Another name for the URL parsing service in the network package.
 */
package network

typealias HostParser = iinterface.IHttpService
