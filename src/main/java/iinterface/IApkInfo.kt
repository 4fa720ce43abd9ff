package iinterface

/**
 * Information about the host app's package.
 */
interface IApkInfo {
    /**
     * Named PackageInfoProvider in several packages; all those aliases denote this interface.
     */
    fun packageName(): String
}
