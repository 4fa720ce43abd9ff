/*
 * Contract-package names for api host/header interfaces and iinterface's request handler.
 */
package contract

typealias HostsListener = api.HostListener
typealias HeaderProvider = api.RequestHeaderHandler
typealias HeaderListener = api.ResponseHeaderInterceptor
typealias RequestHandler = iinterface.IRequestHandler
