/*
 * ExtDnsConf names the allnet HTTP-DNS configuration type within extdns.
 */
package extdns

typealias ExtDnsConf = allnet.httpdns.AllnetDnsConfig
