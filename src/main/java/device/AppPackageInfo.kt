package device

import android.content.Context
import iinterface.IApkInfo
import request.cache.Logger

/**
 * Package information of the host app.
 */
class AppPackageInfo(private val context: Context, private val logger: Logger) : IApkInfo {
    override fun packageName(): String = context.packageName
}
