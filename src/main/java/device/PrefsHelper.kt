package device

import android.content.Context
import request.cache.Logger

/**
 * Names of the preferences file and the database suffix of one app id, so several app ids in one
 * process keep separate storage.
 */
class PrefsHelper(private val context: Context, private val logger: Logger, private val appId: String) {

    /** "net_okhttp_prefs", or "net_okhttp_prefs_<appId>" when an app id is set. */
    fun prefsName(): String = if (appId.isEmpty()) PREFS_NAME else "${PREFS_NAME}_$appId"

    /** The database suffix: the app id, or "" for none. */
    fun dbName(): String = appId

    companion object {
        /**
         * Saved preferences are found by this name, so changing it leaves earlier data behind.
         */
        private const val PREFS_NAME = "net_okhttp_prefs"
    }
}
