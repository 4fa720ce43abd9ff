/*
 * Mutable flags and error text for one DNS outcome; reset restores the defaults.
 */
package app.httpdns

class DnsState {
    var fresh = false
    var expired = false
    var errorMessage: String? = null

    fun reset() {
        fresh = false
        expired = false
        errorMessage = null
    }
}
