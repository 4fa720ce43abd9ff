/*
 * Second names for the DNS event reporter and the package info interface.
 */
package iinterface

typealias IDnsReporter = api.HttpDnsEvents
typealias PackageInfoProvider = IApkInfo
