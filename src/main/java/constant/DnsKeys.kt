package constant

enum class DnsKeys(private val value: String) {
    /** The GSLB key used before the server has issued one. */
    DEFAULT("default");

    /**
     * Returns the lower-case string form, which differs from the enum name DEFAULT.
     */
    fun value(): String = value
}
