/*
 * Exposes two event types under the callback package.
 */
package callback

typealias EventCallback = event.EventCallback
typealias CallInfo = event.CallInfo
