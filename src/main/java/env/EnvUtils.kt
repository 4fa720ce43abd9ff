package env

object EnvUtils {
    /** Every environment but RELEASE uses the test servers. */
    fun isTest(apiEnv: ApiEnv): Boolean = apiEnv != ApiEnv.RELEASE
}
