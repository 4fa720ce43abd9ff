package request.cache

import android.util.Log
import logging.LogLevel

/**
 * Writes to android.util.Log the messages at or above the given level; the short names (i, w, e)
 * and log are the same levels as info, warn, error and debug.
 */
class Logger(private val level: LogLevel) {

    fun debug(tag: String, msg: String) = print(LogLevel.DEBUG, tag, msg, null)

    fun info(tag: String, msg: String) = print(LogLevel.INFO, tag, msg, null)

    fun warn(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.WARN, tag, msg, t)

    fun error(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.ERROR, tag, msg, t)

    fun log(tag: String, msg: String) = debug(tag, msg)

    fun i(tag: String, msg: String) = info(tag, msg)

    fun w(tag: String, msg: String, t: Throwable? = null) = warn(tag, msg, t)

    fun e(tag: String, msg: String) = error(tag, msg)

    private fun print(at: LogLevel, tag: String, msg: String, t: Throwable?) {
        // With level NONE nothing prints, since no call here logs at NONE.
        if (at < level) return
        // Log.println takes no throwable, so the stack trace is appended after a newline.
        Log.println(at.priority, tag, if (t == null) msg else msg + '\n' + Log.getStackTraceString(t))
    }
}
