package component

/**
 * Whether connection failures are to be reported.
 */
interface ConnectionQuality {
    fun isEnabled(): Boolean
}
