package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.anotation.FieldIndex

/**
 * A country's host for a dynamic-area config: one row of the config (data1 area code, data2 host,
 * data3 country code, data4 host suffix). matchStrategy 1: taken from the config rows; 2: derived
 * from the area host and the country code.
 */
data class DynamicArea(
    @FieldIndex(1) private var areaCode: String? = "",
    @FieldIndex(2) private var host: String? = "",
    @FieldIndex(3) private var countryCode: String = "",
    @FieldIndex(4) private var hostSuffix: String? = "",
    private var matchStrategy: Int = 0
) {
    fun getAreaCode(): String? = areaCode
    fun getHost(): String? = host
    /**
     * Not nullable: a row without a country code reads as an empty string.
     */
    fun getCountryCode(): String = countryCode
    fun getHostSuffix(): String? = hostSuffix
    /**
     * matchStrategy is not read from a config column. It has only this setter and no getter.
     */
    fun setMatchStrategy(strategy: Int) {
        matchStrategy = strategy
    }
}
