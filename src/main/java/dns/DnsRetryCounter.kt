/*
 * Mutable DNS retry count holder; RequestAttachInfo.copyFrom copies its value.
 */
package dns

class DnsRetryCounter(var retryTime: Int)
