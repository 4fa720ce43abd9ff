/*
 * Mutable retry-status flag; RequestAttachInfo.copyFrom does not copy it.
 */
package dns

class RetryFlag(var isRetryStatus: Boolean = false)
