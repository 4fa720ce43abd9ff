package com.heytap.nearx.taphttp.statitics

/**
 * Statistics settings: whether call stats are collected, the sample ratio (percent) given to the
 * cloud config reporter, and the app's sink.
 */
class HttpStatConfig @JvmOverloads constructor(
    private val enable: Boolean = false,
    private val sampleRatio: Int = 100,
    val statisticCaller: StatisticCallback? = null
) {
    /**
     * Defaults: disabled, 100 percent sampling, no sink.
     */
    fun getEnable(): Boolean = enable

    fun getSampleRatio(): Int = sampleRatio

    override fun toString(): String = "HttpStatConfig(enable=$enable, sampleRatio=$sampleRatio)"
}
