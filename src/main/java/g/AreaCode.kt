package g

/**
 * Declaration order fixes each constant's ordinal, so reordering changes ordinal-based values.
 */
enum class AreaCode {
    /*
     * <中国>
     */
    CN,

    /*
     * 欧洲地区
     */
    EU,

    /*
     * 南亚地区
     */
    SA,

    /*
     * 东南亚地区
     */
    SEA
}
