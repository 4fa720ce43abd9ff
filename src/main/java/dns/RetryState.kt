/*
 * Mutable retry count and status, both copied by RequestAttachInfo.copyFrom.
 */
package dns

class RetryState(var retryTime: Int, var isRetryStatus: Boolean = false)
