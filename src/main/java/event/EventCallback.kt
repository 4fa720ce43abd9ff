package event

import request.cache.RequestEvent

/**
 * Receives the call events of a client; [obj] carries the event's details (addresses, errors,
 * byte counts, ...).
 */
interface EventCallback {
    /**
     * Since obj is a vararg, it may be empty.
     */
    fun onEvent(event: RequestEvent, call: CallInfo, vararg obj: Any)
}
