package dns

/**
 * 支持的网络类型
 */
enum class NetworkType(private val value: Int) {
    // 默认
    DEFAULT(0),
    // WIFI
    WIFI(1),
    // 移动
    CELLULAR(2),
    /**
     * Value 3 continues the sequence after CELLULAR (2).
     */
    SUB_WIFI(3)
}
