package iinterface

import api.ParsedUrl

/**
 * URL parsing service (process-wide, see HeyCenter.addService).
 */
interface IHttpService {
    /** Null when [url] is not a valid http(s) URL. */
    fun parse(url: String): ParsedUrl?

    fun verifyAsIpAddress(host: String): Boolean
}
