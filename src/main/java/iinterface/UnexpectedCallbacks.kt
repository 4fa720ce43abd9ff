package iinterface

import com.heytap.nearx.taphttp.core.HeyCenter
import contract.ErrorListener

/**
 * The app's callback for unexpected errors becomes the center's [ErrorListener].
 */
object UnexpectedCallbacks {
    fun register(center: HeyCenter, callback: ErrorListener) {
        // Registered under the ErrorListener class, so the center finds it by that type.
        center.regComponent(ErrorListener::class.java, callback)
    }
}
