/*
 * Wraps Uri.Builder to append query parameters to a parsed URL string.
 */
package url

import android.net.Uri

/**
 * Adds query parameters to a URL.
 */
class HttpUrlBuilder private constructor(private val builder: Uri.Builder) {

    /**
     * Encodes the key and value and appends them, so a repeated key is added again rather than
     * replaced.
     */
    fun addQueryParameter(key: String, value: String): HttpUrlBuilder = apply {
        builder.appendQueryParameter(key, value)
    }

    fun build(): String = builder.build().toString()

    companion object {
        fun fromUrl(url: String): HttpUrlBuilder = HttpUrlBuilder(Uri.parse(url).buildUpon())
    }
}
