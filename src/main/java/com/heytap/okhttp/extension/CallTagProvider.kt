/*
 * Exposes an OkHttp call's request tags, looked up by class, through the ITagProvider interface.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Call
import iinterface.ITagProvider

class CallTagProvider internal constructor(private val call: Call) : ITagProvider {

    override fun <T> getTag(type: Class<out T>): T? {
        return call.request().tag(type)
    }
}
