/*
 * Wraps an OkHttp EventListener factory so each call's listener is an HttpStatEventListener around
 * the delegate's listener, fed with HeyCenter's dispatcher and its HttpStatHelper component. Both
 * may be null when no HeyCenter is given or statistics were not registered.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

class HeyEventListenerFactory private constructor(
    val delegate: EventListener.Factory,
    private val heyCenter: HeyCenter?
) : EventListener.Factory {

    override fun create(call: Call): EventListener {
        val statHelper = heyCenter?.getComponent(HttpStatHelper::class.java)
        return HttpStatEventListener(
            delegate.create(call),
            heyCenter?.dispatcher(),
            statHelper
        )
    }

    companion object {
        @JvmStatic
        fun wrap(factory: EventListener.Factory, center: HeyCenter?): EventListener.Factory {
            // Unwrapping an existing wrapper keeps just one stat layer around the original
            // factory.
            return if (factory is HeyEventListenerFactory) {
                HeyEventListenerFactory(factory.delegate, center)
            } else HeyEventListenerFactory(factory, center)
        }
    }
}
