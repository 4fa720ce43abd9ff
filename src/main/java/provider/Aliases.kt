/*
 * Name in this package for the interface that gives the host package name.
 */
package provider

typealias PackageInfoProvider = iinterface.IApkInfo
