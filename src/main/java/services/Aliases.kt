/*
 * Names in this package for the URL parser, the package info and the request sender.
 */
package services

typealias HostParser = iinterface.IHttpService
typealias PackageInfoProvider = iinterface.IApkInfo
typealias RequestHandler = iinterface.IRequestHandler
