/*
 * DnsResult is another name for DnsResponse, the lookup chain's result.
 */
package dns

typealias DnsResult = DnsResponse
