package dns

/**
 * Where resolved IPs came from; the Int code is what is stored and passed around.
 */
enum class DnsType(val value: Int) {
    /**
     * These codes are stored and passed around, so changing one changes how saved records read
     * back.
     */
    TYPE_LOCAL(0),
    TYPE_HTTP(1),
    TYPE_HTTP_ALLNET(2);

    fun value(): Int = value

    fun code(): Int = value

    companion object {
        /** Unknown codes map to [TYPE_LOCAL]. */
        @JvmStatic
        fun fromCode(code: Int): DnsType = values().firstOrNull { it.value == code } ?: TYPE_LOCAL
    }
}
