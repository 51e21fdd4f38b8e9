/*
 * An enum singleton holding the chosen CountryData, whose getters return its code, name and flag.
 */
package com.quaririo.status

import com.quaririo.data.CountryData

enum class CountryStatus {
    INSTANCE;

    private var mCountryData: CountryData? = null

    fun update(countryData: CountryData?) {
        mCountryData = countryData
    }

    /**
     * Each getter asserts non-null, so it throws until update has received a non-null CountryData.
     */
    fun getCountryCode(): String {
        return mCountryData!!.countryCode
    }

    fun getCountryName(): String {
        return mCountryData!!.countryName
    }

    fun getCountryFlag(): String {
        return mCountryData!!.countryFlag
    }
}
