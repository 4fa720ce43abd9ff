package logging

import android.util.Log

/**
 * Lowest level a Logger prints, in rising order; NONE prints nothing.
 */
enum class LogLevel(val priority: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    /**
     * Logger compares declaration order, not priority, so NONE last suppresses every message.
     */
    NONE(Log.ASSERT)
}
