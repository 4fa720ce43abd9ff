package traceconfig

/**
 * The app's trace setting: whether calls are traced and the cloud config code of the trace
 * config.
 */
class TraceConfigProvider @JvmOverloads constructor(
    private val enabled: Boolean = false,
    private val configCode: String = ""
) {
    fun isEnabled(): Boolean = enabled

    fun configCode(): String = configCode
}
